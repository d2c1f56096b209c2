/*
 * Scripts grandpa's visit to the apple tree as a queue of shake commands chosen by season when the
 * script is entered. onEnterHook fills the command queue, hides the tree's apple slots in winter,
 * spring and naked moments, and dispatches a "tree_shake" event. onThinkStep drains the queue.
 * Each command plays a grandpa animation on track 0, may play a matching tree spine animation and
 * a mega animation on the separate apple skeleton, and finishes once both the grandpa and tree
 * tracks are complete, leaving the tree on a looping idle.
 */
package yo.nativeland.village.grandpa

import kotlin.math.exp
import rs.core.CoreConfig
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec3
import rs.lib.mp.script.Script
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.BaseVillageActivity

class GrandpaAppleTree : GrandpaBase2("grandpa_apple_tree"), EventDispatcher.Listener {
    /**
     * Created on first use by getController, which is how the arena reaches this script's
     * activity.
     */
    private val treeBehavior: TreeBehavior by lazy { TreeBehavior() }
    /**
     * Grandpa animation for each action index 0..7. getShakeAnimationName may swap entries 0, 2
     * and 3 for winter or autumn variants, and indices 4..7 are always played as listed.
     */
    private val shakeAnimations = arrayOf(
        "tree/kick_tree",
        "tree/shake_apple_tree",
        "tree/shake_apple_tree_mega",
        "tree/shake_apple_tree_mega2",
        "apple/juggle apples",
        "reaction/look_in_the_sky",
        "apple/collection",
        "apple/eat",
    )
    /**
     * Tree spine animations for indices 0..4. ShakeAction reads only indices 0..2, and
     * ShakeMega2Action reads only index 3.
     */
    private val shortAnimations = arrayOf(
        "kick_tree",
        "shake_apple_tree",
        "shake_apple_tree_mega",
        "shake_apple_tree_mega2",
        "idle",
    )
    /**
     * The only moment in which the apple collection, juggling and eating actions are queued and in
     * which random index 0 draws are kept.
     */
    private val appleSeasons = listOf("summer")
    /**
     * Resolved through villageArena on every access rather than cached.
     */
    private val skeleton: SkeletonActor
        get() = villageArena.tree
    private val treeSpine: SpineObject
        get() = skeleton.spineObject
    /**
     * Separate skeleton for the mega shake effects, moved to follow grandpa in each update2.
     */
    private val appleSkeleton: SkeletonActor
        get() = villageArena.treeObjects

    override fun getController(): ArenaTarget = treeBehavior

    /**
     * Drops the persistent "tree_shake" event and stops listening when the script is disposed.
     */
    override fun doDispose() {
        super.doDispose()
        // Must match the event name dispatched at the end of onEnterHook.
        this.eventDispatcher.removePersistent("tree_shake")
        this.eventDispatcher.removeListenerEverywhere(this)
    }

    override fun onEvent(event: Any) {
        // Any argument that is not an EventDispatcher.Event throws ClassCastException here.
        onShakeEvent(event as EventDispatcher.Event)
    }

    private fun getShakeAnimationName(index: Int): String {
        return when (index) {
            // In winter the kick becomes the winter kick; every other moment uses the array entry.
            0 -> if (this.momentKey == "winter") "tree/kick_winter_tree" else shakeAnimations[index]
            // Winter maps both 2 and 3 to the same winter mega shake, while autumn keeps them
            // distinct; for example, index 3 in autumn gives tree/shake_autumn_tree_mega2.
            2, 3 ->
                when (momentKey) {
                    "winter" -> "tree/shake_winter_tree_mega"
                    "autumn" -> if (index == 2) "tree/shake_autumn_tree_mega" else "tree/shake_autumn_tree_mega2"
                    else -> shakeAnimations[index]
                }

            else -> shakeAnimations[index]
        }
    }

    /**
     * Every branch yields shortAnimations[index] whatever momentKey is, so indices above 4 throw.
     */
    private fun getShortAnimationName(index: Int): String {
        return when (index) {
            0, 2 ->
                when (momentKey) {
                    "winter", "autumn" -> shortAnimations[index]
                    else -> shortAnimations[index]
                }

            3 ->
                when (momentKey) {
                    "winter", "autumn" -> shortAnimations[index]
                    else -> shortAnimations[index]
                }

            else -> shortAnimations[index]
        }
    }

    /**
     * Returns the apple skeleton animation for a shake, or null when this moment has none.
     */
    private fun getMegaAnimationName(index: Int): String? {
        return when (index) {
            // Index 1 has a mega effect only in winter, where it reuses the winter kick.
            0, 1 ->
                when (momentKey) {
                    "winter" -> "kick_winter_tree"
                    else -> null
                }

            2 ->
                when (momentKey) {
                    "autumn" -> "shake_autumn_tree_mega"
                    "winter" -> "shake_winter_tree_mega"
                    else -> null
                }

            3 ->
                when (momentKey) {
                    "autumn" -> "shake_autumn_tree_mega2"
                    "winter" -> "shake_winter_tree_mega"
                    else -> null
                }

            else -> null
        }
    }

    fun onShakeEvent(e: EventDispatcher.Event) {}

    override fun onEnterHook() {
        var n: Int
        // Debug builds start with one mega2 shake, one big shake and one kick.
        if (CoreConfig.debug) {
            addCommand(ShakeMega2Action())
            addCommand(ShakeAction(2))
            addCommand(ShakeAction(0))
        }
        // nextInt(1, 4) gives 1..3 and 0..n runs n+1 times, so there are 2 to 4 kicks, each
        // followed by look_in_the_sky (index 5) half the time.
        n = this.random.nextInt(1, 3 + 1)
        if (n >= 0) {
            for (i in 0..n) {
                addCommand(ShakeAction(0))
                if (this.random.nextBoolean()) {
                    addCommand(ShakeAction(5))
                }
            }
        }
        // Winter is read from the moment event's season id, while the other branches test
        // momentKey.
        if (this.landscapeView.context.momentEvent.getSeasonId() == "winter") {
            // Alpha 0 hides both apple slots on the tree spine.
            treeSpine.setSlotColorTransform("apple_1", ColorUtil.createAlphaTransform(0f))
            treeSpine.setSlotColorTransform("apple_2", ColorUtil.createAlphaTransform(0f))
            // Queues 2 to 4 plain shakes, then ends with the winter mega shake through index 2.
            n = this.random.nextInt(1, 3 + 1)
            if (n >= 0) {
                for (i in 0..n) {
                    addCommand(ShakeAction(1))
                }
            }
            addCommand(ShakeAction(2))
        } else if (listOf("spring", "naked").contains(this.momentKey)) {
            treeSpine.setSlotColorTransform("apple_1", ColorUtil.createAlphaTransform(0f))
            treeSpine.setSlotColorTransform("apple_2", ColorUtil.createAlphaTransform(0f))
        } else {
            // nextInt(3, 7) gives 3..6, so there are 4 to 7 random picks; for example, n = 4
            // yields five commands.
            n = this.random.nextInt(3, 6 + 1)
            if (n >= 0) {
                for (i in 0..n) {
                    val r = this.random.nextInt(3)
                    // Apple-only actions fall back to a shake outside the apple seasons
                    val action =
                        if (r == 0 && !this.appleSeasons.contains(
                                this.momentKey
                            )
                        )
                            1
                        else
                            r
                    // Here action 0 kicks, action 1 shakes and action 2 runs ShakeMega2Action.
                    when {
                        action == 0 -> addCommand(ShakeAction(0))

                        action == 1 -> addCommand(ShakeAction(1))

                        action == 2 -> addCommand(ShakeMega2Action())
                    }
                }
            }
            // In summer the visit ends with collecting apples (6), then either juggling (4) or
            // eating (7).
            if (this.appleSeasons.contains(this.momentKey)) {
                addCommand(ShakeAction(6))
                if (this.random.nextBoolean()) {
                    addCommand(ShakeAction(4))
                } else {
                    addCommand(ShakeAction(7))
                }
            }
        }
        // doDispose later removes this event by name as a persistent one.
        this.eventDispatcher.dispatch(EventDispatcher.Event("tree_shake", this, 0, true))
    }

    /**
     * Shake animations, in base or seasonal form, get "rotation/0" or no rotation instead of the
     * inherited lookup. Seasonal names are matched against the current momentKey; for example,
     * tree/kick_winter_tree matches through index 0 only while it is winter.
     */
    override fun getRotationAnim(walkAnim: String, withRotation: Boolean): String? {
        return if (shakeAnimations.contains(walkAnim) ||
            shakeAnimations.indices.any { getShakeAnimationName(it) == walkAnim }
        ) {
            if (withRotation) "rotation/0" else null
        } else {
            super.getRotationAnim(walkAnim, withRotation)
        }
    }

    /**
     * The mega shake and eating start with no blend from the previous animation.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        return when (next) {
            "tree/shake_apple_tree_mega",
            "apple/eat",
            -> 0f
            else -> super.getMixDuration(cur, next)
        }
    }

    override fun onThinkStep() {
        // Queued commands advance only when this runs.
        commandQueue.processQueue()
    }

    /**
     * Exclusive activity for one occupant at node 8, the same node that the shake commands steer
     * grandpa toward.
     */
    private inner class TreeBehavior : BaseVillageActivity() {
        init {
            nodeId = 8
            setExclusive(true)
            direction = -1
            capacity = 1
        }

        override fun createScript(): Script = this@GrandpaAppleTree
    }

    private inner class ShakeAction(private val index: Int) : Command() {
        private val label = "action($index)"

        override val name3: String get() = label

        /**
         * Zeroes the x and z velocity from Point2(0f) and starts the grandpa animation with a 0.1
         * mix. It also wires sound cues, where each listener plays its clip on type 5 events named
         * "snd". Indices 4 to 7 get no sound and no tree animation.
         */
        override fun setup() {
            val velocity = cmdTransition.velocity
            val origin = Point2(0f)
            velocity.data[0] = origin.data[0]
            velocity.data[2] = origin.data[1]
            val animName = getShakeAnimationName(index)
            val track = animationTracks.playTrackAnimation(0, AnimationData(animName, false, mix = 0.1f))
            when (index) {
                0 -> track?.setListener { _, type, _, event ->
                    if (type == 5 && event == "snd") {
                        val part = this@GrandpaAppleTree.arenaActor.sound.playVillageSound("kick.ogg")
                        this@GrandpaAppleTree.arenaActor.sound.applyPanAndVolume(part)
                    }
                }
                1 -> track?.setListener { _, type, _, event ->
                    if (type == 5 && event == "snd") {
                        val part = this@GrandpaAppleTree.arenaActor.sound.playVillageSound("treeshake.ogg")
                        this@GrandpaAppleTree.arenaActor.sound.applyPanAndVolume(part)
                    }
                }
                2, 3 -> track?.setListener { _, type, _, event ->
                    if (type == 5 && event == "snd") {
                        val part = this@GrandpaAppleTree.arenaActor.sound.playVillageSound("treeshake2.ogg")
                        this@GrandpaAppleTree.arenaActor.sound.applyPanAndVolume(part)
                    }
                }
            }
            // Only indices 0..2 drive the tree spine here. Its own "snd" cue plays kick2.ogg, and
            // its time scale follows CoreConfig.timeScale.
            if (index < 3) {
                val shortAnimName = getShortAnimationName(index)
                val shortTrack = treeSpine.setAnimation(0, shortAnimName, false, false)
                shortTrack.timeScale = CoreConfig.timeScale
                shortTrack.setListener { _, type, _, event ->
                    if (type == 5 && event == "snd") {
                        val part = this@GrandpaAppleTree.arenaActor.sound.playVillageSound("kick2.ogg")
                        this@GrandpaAppleTree.arenaActor.sound.applyPanAndVolume(part)
                    }
                }
                val megaAnimName = getMegaAnimationName(index)
                // A null name leaves the apple skeleton's visibility, scale and animation as they
                // were.
                if (megaAnimName != null) {
                    appleSkeleton.isVisible = true
                    appleSkeleton.scale = actor.scale
                    appleSkeleton.setAnimation(0, megaAnimName, false, false)
                }
            }
        }

        /**
         * Each step pulls grandpa exponentially toward node 8, aiming one unit short in z, with a
         * factor of exp(-2·dt). With dt 0.5, a gap of 1.0 shrinks to about 0.37.
         */
        override fun update2(dt: Float) {
            val loc = nav.getNode(8).position
            actor.worldX =
                loc.v[0] +
                    (actor.worldX - loc.v[0]) *
                    exp(-dt * 2f)
            actor.worldZ =
                loc.v[1] - 1f +
                    (actor.worldZ - (loc.v[1] - 1f)) *
                    exp(-dt * 2f)
            // Velocity drops to 70% on every step, regardless of dt.
            val velocity = cmdTransition.velocity
            cmdTransition.velocity = Vec3(
                velocity.data[0] * 0.7f,
                velocity.data[1] * 0.7f,
                velocity.data[2] * 0.7f,
            )
            moveAndFinishWhen(dt, ::tryIdleComplete)
            // The apple skeleton mirrors grandpa's position, one unit lower in z.
            appleSkeleton.worldX = actor.worldX
            appleSkeleton.worldY = actor.worldY
            appleSkeleton.worldZ = actor.worldZ - 1f
        }

        /**
         * Both grandpa's track 0 and the tree's track 0 must be complete, and a missing track
         * counts as complete. On success the tree switches to a looping idle and the command may
         * finish.
         */
        private fun tryIdleComplete(): Boolean {
            val track0 = arenaActor.animationTracks[0]
            val currentTrack = treeSpine.state.getCurrent(0)
            if ((track0?.isComplete != false) &&
                (currentTrack?.isComplete != false)
            ) {
                treeSpine
                    .setAnimation(0, "idle", true, false)
                    .timeScale = CoreConfig.timeScale
                return true
            } else {
                return false
            }
        }
    }

    /**
     * Follows the same flow as ShakeAction with index 3, except that the tree spine always plays
     * short animation 3 and the grandpa track always cues treeshake2.ogg.
     */
    private inner class ShakeMega2Action : Command() {
        private val label = "shakeMega2"
        override val name3: String get() = label

        override fun setup() {
            val velocity = cmdTransition.velocity
            val origin = Point2(0f)
            velocity.data[0] = origin.data[0]
            velocity.data[2] = origin.data[1]
            val animName = getShakeAnimationName(3)
            val track = animationTracks.playTrackAnimation(0, AnimationData(animName, false, mix = 0.1f))
            track?.setListener { _, type, _, event ->
                if (type == 5 && event == "snd") {
                    val part = this@GrandpaAppleTree.arenaActor.sound.playVillageSound("treeshake2.ogg")
                    this@GrandpaAppleTree.arenaActor.sound.applyPanAndVolume(part)
                }
            }
            val shortAnimName = getShortAnimationName(3)
            val shortTrack = treeSpine.setAnimation(0, shortAnimName, false, false)
            shortTrack.timeScale = CoreConfig.timeScale
            shortTrack.setListener { _, type, _, event ->
                if (type == 5 && event == "snd") {
                    val part = this@GrandpaAppleTree.arenaActor.sound.playVillageSound("kick2.ogg")
                    this@GrandpaAppleTree.arenaActor.sound.applyPanAndVolume(part)
                }
            }

            val megaAnimName = getMegaAnimationName(3)
            if (megaAnimName != null) {
                appleSkeleton.isVisible = true
                appleSkeleton.scale = actor.scale
                appleSkeleton.setAnimation(0, megaAnimName, false, false)
            }
        }

        /**
         * Moves grandpa exactly as ShakeAction.update2 does, including the damping and the apple
         * skeleton offset.
         */
        override fun update2(dt: Float) {
            val loc = nav.getNode(8).position
            actor.worldX = loc.v[0] + (actor.worldX - loc.v[0]) * exp(-dt * 2f)
            actor.worldZ = loc.v[1] - 1f +
                (actor.worldZ - (loc.v[1] - 1f)) *
                exp(-dt * 2f)
            val velocity = cmdTransition.velocity
            cmdTransition.velocity = Vec3(
                velocity.data[0] * 0.7f,
                velocity.data[1] * 0.7f,
                velocity.data[2] * 0.7f,
            )
            moveAndFinishWhen(dt, ::tryIdleComplete)
            appleSkeleton.worldX = actor.worldX
            appleSkeleton.worldY = actor.worldY
            appleSkeleton.worldZ = actor.worldZ - 1f
        }

        /**
         * Uses the same completion rule as ShakeAction: both tracks must be done or absent, and
         * then the tree returns to idle.
         */
        private fun tryIdleComplete(): Boolean {
            val track0 = arenaActor.animationTracks[0]
            val currentTrack = treeSpine.state.getCurrent(0)
            if ((track0?.isComplete != false) &&
                (currentTrack?.isComplete != false)
            ) {
                treeSpine
                    .setAnimation(0, "idle", true, false)
                    .timeScale = CoreConfig.timeScale
                return true
            } else {
                return false
            }
        }
    }

    companion object
}
