/*
 * Walks a human to an ArenaTarget and then hands control to the target's activity script. When
 * flag 1 is already set, onEnterHook jumps straight to the target. Otherwise it queues a walking
 * mode, a way out of the house, an optional stretch and a route to the target node.
 * performTargetAction runs the activity with this script's flag mask copied onto it, and then
 * processes the command queue; onThinkStep calls it too. In debug builds a marker actor is placed
 * at the destination and removed in doFinish.
 */
package yo.nativeland.village.human

import rs.core.CoreConfig
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.arena.ArenaResult
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.DebugDestinationActor
import yo.nativeland.village.commands.RouteToNodeCommand
import yo.nativeland.village.commands.SetModeCommand
import yo.nativeland.village.grandpa.GrandpaActor

class GoToGrandpaCommand(private val target: ArenaTarget) : ScriptHuman("goTargetGrandpa") {
    var finalApproach: Boolean = false

    /**
     * A marker only; it enters the scene just when updatePosition is set.
     */
    private val grandpa by lazy {
        DebugDestinationActor(landscapeContext)
    }

    private var animName: String = "walk"

    private var updatePosition: Boolean = CoreConfig.debug

    /** Speed filter for the actor's animations on this walk (SkeletonActor.setAnimationFilter); null keeps the actor's own. */
    private var animationFilter: ((String, Float) -> Float)? = null

    fun setAnimationFilter(value: ((String, Float) -> Float)?) {
        animationFilter = value
    }

    private val isActivityRunning: Boolean
        get() = hasFlag(1)

    override fun doFinish() {
        super.doFinish()
        val p = grandpa.parent
        if (p != null) {
            p.removeChild(grandpa)
        }
    }

    override fun resolveActivity(activityId: String): ArenaResult {
        return ArenaResult.PASS
    }

    /**
     * The local copy lets the is-check smart-cast the target.
     */
    private fun performTargetAction() {
        val target = target
        if (target is BaseVillageActivity) {
            val parent = target.buildScript(human)
            if (parent is ArenaScript) {
                parent.flagMask = this.flagMask
            }
            this.runScript(parent)
            this.commandQueue.processQueue()
        } else {
            this.commandQueue.processQueue()
        }
    }

    override fun onThinkStep() {
        performTargetAction()
    }

    override fun onEnterHook() {
        animationFilter?.let { arenaActor.setAnimationFilter(it) }
        // With flag 1 set, the actor is put straight at the target and made visible. It takes the
        // target's direction unless that is 0, and the activity starts with no walk.
        if (this.isActivityRunning) {
            if (!arenaActor.isShown) {
                clearTrack2()
            }
            if (!arenaActor.isVisible) {
                arenaActor.isVisible = true
            }
            actor.worldPositionXZ = target.getPosition(arenaActor)
            if (target.direction != 0) {
                actor.direction = target.direction
            }
            performTargetAction()
            return
        }
        this.addCommand(SetModeCommand(this.animName))
        if (!arenaActor.isShown || !arenaActor.isVisible) {
            // The route from node 2 decides the exit. If its second node lies at a smaller x than
            // node 2, door 1 is used, else door 2. Example: node 2 at x=100 and the next node at
            // x=80 give doorPoint 1.
            val houseNodes = if (target.nodeId != -1) nav.findNodeRoute(2, target.nodeId) else null
            var doorPoint = 2
            if (houseNodes != null && houseNodes.size > 1 && nav.getNode(houseNodes[1]).position.coords[0] < nav.getNode(
                    2
                ).position.coords[0]
            ) {
                doorPoint = 1
            }
            this.addHomeOutCommand(doorPoint)
            val human = this.human
            // The stretch plays only for a grandpa whose dig tools are available and who carries
            // nothing.
            if (human is GrandpaActor && human.getDigTools().isAvailable && !human.hasCarryItem) {
                this.addPlayAnimation("stretch")
            }
        }
        val route = RouteToNodeCommand(target.nodeId, Point2(target.xOffset, target.zOffset), target.keepDirection)
        route.setAlt(finalApproach)
        route.setStop(target.enabled)
        route.setExact(target.immediate)
        route.setSide(target.direction)
        this.addCommand(route)
        if (updatePosition) {
            actor.requireParent().addChild(grandpa)
            // For a node target the marker goes at the node plus the target offsets, one further
            // on z; with nodeId -1 the raw target coordinates are used.
            val position = if (target.nodeId != -1) {
                val point = nav.getNode(target.nodeId).position
                Point2(point.coords[0] + target.xOffset, point.coords[1] + target.zOffset + 1)
            } else {
                Point2(target.targetX, target.targetZ)
            }
            grandpa.worldPositionXZ = position
        }
    }
}
