/*
 * Runs the cat's tree scene as a queue of TreeAnimCommand steps on animation track 0. At level 1
 * the cat climbs up, idles several times and climbs down; at any other level it plays a single
 * catch-bird climb. Idle steps attach the cat skeleton to the tree's "cat" slot and hide the
 * actor. The down step, or disposal, detaches it and shows the actor at a place computed from the
 * tree bone. A "tree_shake" event, listened for between doStart and doFinish, drops the queued
 * idle steps so the cat goes straight to the descent.
 */
package yo.nativeland.village.cat

import rs.core.AngleUtil
import rs.core.log
import rs.lib.mp.math.Point2
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData

class CatOnTree() : CatBase("CatOnTree"),
    EventDispatcher.Listener {

    private lateinit var idleBone38Pos: Point2
    private var attachedToTree = false

    private val attachOffset: Point2
        get() {
            // Takes the tree "cat" bone, subtracts the idle bone offset with x mirrored by
            // direction, and adds a fixed offset. With sign -1, bone offset (10, 5) and tree bone
            // (100, 200), the result is (110, 195) + (32, 134) = (142, 329).
            val offset = Point2(32f, 134f)
            val catPos = villageArena.tree.getBoneWorldPosition("cat")
            val pos = idleBone38Pos.copy()
            pos.data[0] *= AngleUtil.directionSign(arenaActor.direction)
            return catPos.subtract(pos).add(offset)
        }

    /** The cat's place in the arena (x, z). */
    private val position: Point2
        get() = actor.worldPositionXZ

    private fun isTreeIdleCommand(it: Command): Boolean {
        return it is TreeAnimCommand && it.animName == "scene/tree/idle"
    }

    private fun setAttached(value: Boolean) {
        // Repeated idle steps attach only once. A detach on dispose after the down step does
        // nothing.
        if (value == attachedToTree) return
        attachedToTree = value
        val spineObject: SpineObject = villageArena.tree.spineObject
            ?: throw IllegalArgumentException("Required value was null.")
        if (value) {
            // While idling, the cat skeleton is drawn as part of the tree
            val offset = treeOffset
            spineObject.attachSkeletonToSlot(
                "cat",
                "cat",
                0f,
                -actor.scale / villageArena.tree.scale,
                0f,
                0f,
                0f,
                offset.data[0],
                offset.data[1],
                0f,
                true,
                arenaActor.spineObject
            )
            actor.isVisible = false
        } else {
            // A disposed actor is neither moved nor shown, but the slot is still cleared.
            if (!actor.isDisposed) {
                actor.worldPositionXY = attachOffset
                actor.isVisible = true
            }
            spineObject.removeSkeletonFromSlot("cat")
        }
    }

    private val treeOffset: Point2
        get() {
            // The bone offset is shifted by (-2, -1) and then scaled by the tree scale. For
            // example, (20, 40) at tree scale 0.5 gives (9, 19.5).
            val offset = Point2(-2f, -1f)
            val positionOffset = arenaActor.getBoneOffset("character6").add(offset)
            return positionOffset.scale(villageArena.tree.scale)
        }

    override fun onEvent(event: Any) {
        onTreeEvent(event as EventDispatcher.Event)
    }

    fun onTreeEvent(event: EventDispatcher.Event) {
        if (debugLogging || arenaActor.trackDebug) {
            log("===" + actor.name + ".onEvent(" + event.type + ")")
        }
        if (event.type == "tree_shake") {
            // Only queued idle steps are removed, so the down step and FinishCommand still run.
            commandQueue.removeWhere { isTreeIdleCommand(it) }
        }
    }

    override fun onThinkStep() {}

    override fun doDispose() {
        super.doDispose()
        // Detaches so the tree slot does not keep the cat skeleton after the script ends.
        setAttached(false)
    }

    override fun doFinish() {
        eventDispatcher.removeListenerEverywhere(this)
        super.doFinish()
    }

    override fun doStart() {
        eventDispatcher.addListener("tree_shake", this)
        super.doStart()
    }

    override fun onEnterHook() {
        // This is read once on entry; attachOffset uses it later when placing the actor off the
        // tree.
        idleBone38Pos = arenaActor.getBoneOffset("character6")
        if (level == 1) {
            addCommand(TreeAnimCommand("scene/tree/up"))
            val count = random.nextInt(5, 7)
            // The inclusive range queues count + 1 idle steps.
            for (i in 0..count) {
                addCommand(TreeAnimCommand("scene/tree/idle"))
            }
            addCommand(TreeAnimCommand("scene/tree/down"))
        } else {
            addCommand(TreeAnimCommand("scene/tree/up_catch_bird"))
        }
        addCommand(FinishCommand())
    }

    inner class TreeAnimCommand(val animName: String) : Command() {

        private val actionName = "action($animName)"

        override val name3: String
            get() = actionName

        private fun onTreeAnimDone(
            scene: CatOnTree,
            command: TreeAnimCommand
        ) {
            // A defined position is required when each step's animation ends.
            require(scene.position.isDefined())
            when (command.animName) {
                "scene/tree/down", "scene/tree/up_catch_bird" -> scene.level = AngleUtil.oppositeDirection(scene.level)
            }
        }

        override fun update2(delta: Float) {
            val scene = this@CatOnTree
            val command = this
            // The done handler is tied to track 0, where setup started this step's animation.
            waitForTrack(0, delta) { onTreeAnimDone(scene, command) }
        }

        override fun setup() {
            animationTracks.playTrackAnimation(
                0,
                AnimationData(animName, false)
            )
            when (animName) {
                "scene/tree/up" -> actor.isVisible = true
                "scene/tree/idle" -> setAttached(true)
                "scene/tree/down" -> setAttached(false)
            }
        }
    }

    companion object
}
