/*
 * Builds the command script for one short grandpa scene picked by variant, using a CommandFactory
 * whose registered builders each create one inner command class. onEnterHook places the actor,
 * hidden, near nav node 2. For variants 0, 3, 4 and 5 it then queues a single door command. For
 * variants 1 and 2 it queues a walk to node 20, two chicken feedings, the walk back, a door wait
 * and a home-in command. Both branches end with FinishCommand. The door commands share
 * DoorPeepCommand, which shows the actor by the door, starts the actor and door takes, and hides
 * the actor again once track 0 completes.
 */
package yo.nativeland.village.grandpa

import rs.lib.mp.color.ColorMath
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.geom.findNearestNodeIndex
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec3
import rs.lib.mp.math.Vec4
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.command.CommandFactory
import yo.nativeland.village.commands.MoveActorCommand
import yo.nativeland.village.commands.WaitDoorCommand

class GrandpaSingleAction(
    private val variant: Int,
) : GrandpaBase2("grandpa_single_action") {
    /**
     * Shared by every FeedChickenCommand instance: setup sets it to true and update2 clears it
     * after sending the flock off, so each feeding scatters the chickens once.
     */
    private var chickenReady = true

    /**
     * Maps each command class to a builder; create(nextKey) in onEnterHook calls that builder, and
     * the builders ignore their argument array.
     */
    private val commandRegistry = CommandFactory()
    /**
     * Animations for which getRotationAnim answers rotation/0 instead of the base choice.
     */
    private val walkAnims =
        arrayOf(
            "mini_scene/shake_ones_fist",
            "feed_chicken",
            "schaman",
            "mini_scene/go_out_with_a_gun",
            "mini_scene/peep_out",
            "mini_scene/peep_out_candle",
        )

    init {
        this.commandRegistry.register(ShakeFistCommand::class) { this.createShakeFistCommand(it) }
        this.commandRegistry.register(FeedChickenCommand::class) { this.createFeedChickenCommand(it) }
        this.commandRegistry.register(GoOutWithGunCommand::class) { this.createGoOutWithGunCommand(it) }
        this.commandRegistry.register(PeepOutCommand::class) { this.createPeepOutCommand(it) }
        this.commandRegistry.register(PeepOutCandleCommand::class) { this.createPeepOutCandleCommand(it) }
    }

    private fun createShakeFistCommand(it: Array<out Any?>): Command = ShakeFistCommand()

    private fun createFeedChickenCommand(it: Array<out Any?>): Command = FeedChickenCommand()

    private fun createGoOutWithGunCommand(it: Array<out Any?>): Command = GoOutWithGunCommand()

    private fun createPeepOutCommand(it: Array<out Any?>): Command = PeepOutCommand()

    private fun createPeepOutCandleCommand(it: Array<out Any?>): Command = PeepOutCandleCommand()

    /**
     * Uses the shared door routine with the fist take and its door take; only name3 is its own.
     */
    inner class ShakeFistCommand : DoorPeepCommand("mini_scene/shake_ones_fist", "shake one's fist") {
        private val commandKey = "fist"

        override val name3: String
            get() = this.commandKey
    }

    /**
     * Plays feed_chicken once on track 0; past 15% of the take it sends the whole flock running to
     * 25, while waitForTrack handles the rest of the take.
     */
    inner class FeedChickenCommand : Command() {
        private val commandName = "feedChicken"

        override val name3: String
            get() = this.commandName

        override fun update2(dt: Float) {
            val track = this@GrandpaSingleAction.arenaActor.animationTracks[0]
            // Example: at trackTime 0.6 of a 4 s take the ratio is exactly 0.15, not above it, so
            // the flock waits one more frame; the flag then blocks repeats.
            if (chickenReady && track != null && (track.trackTime / track.trackDuration) > 0.15f) {
                this@GrandpaSingleAction.villageArena.chickenFlock.runAllTo(25)
                chickenReady = false
            }
            this.waitForTrack(0, dt)
        }

        override fun setup() {
            // Reset here because the flag lives on the scene and the second feeding queued in
            // onEnterHook must scatter the flock again.
            chickenReady = true
            this@GrandpaSingleAction.animationTracks.playAnimation(0, "feed_chicken", false)
        }
    }

    inner class GoOutWithGunCommand : DoorPeepCommand("mini_scene/go_out_with_a_gun", "go out with a gun") {
        private val commandKey = "gun"

        override val name3: String
            get() = this.commandKey
    }

    inner class PeepOutCommand : DoorPeepCommand("mini_scene/peep_out", "peep_out") {
        private val commandKey = "peepOut"

        override val name3: String
            get() = this.commandKey
    }

    inner class PeepOutCandleCommand : DoorPeepCommand("mini_scene/peep_out_candle", "peep_out_candle") {
        private val commandKey = "peepOutCandle"

        override val name3: String
            get() = this.commandKey

        /**
         * Replaces the base update2 to drive the candle lighting every frame while track 0 plays;
         * with no track it finishes at once without moving or hiding the actor.
         */
        override fun update2(dt: Float) {
            val track = this@GrandpaSingleAction.arenaActor.animationTracks[0]
            if (track == null) {
                this.finish2()
                return
            }
            // On completion the actor returns to node 2 and is hidden as in the base command, but
            // randomizePosition is called instead of exited().
            if (track.isComplete) {
                // move back
                val localPoint = this@GrandpaSingleAction.nav.getNode(2).position
                this@GrandpaSingleAction.actor.worldX = localPoint.x
                this@GrandpaSingleAction.actor.worldY = 0f
                this@GrandpaSingleAction.actor.worldZ = localPoint.values[1]
                this@GrandpaSingleAction.actor.isVisible = false
                this@GrandpaSingleAction.arenaActor.randomizePosition()
                this.finish2()
                return
            }
            val t = track.trackTime / track.trackDuration
            // Fades in as t goes from 0 to about 0.118 and out from about 0.895 to 1; at t = 0.5
            // both factors are 1, and at t = 1 the second is 0.
            val visibility = MathUtil.smoothStep(0.0f, 0.11818182f, t) * MathUtil.smoothStep(1f, 0.8954545f, t)
            // Time-based flicker factor, multiplied into the candle alpha below.
            val mul = ColorMath.flicker(this@GrandpaSingleAction.elapsedSeconds, 30f, 0.25f)
            val colorTransform =
                Vec4(
                    1f,
                    0.6f,
                    0.1f,
                    visibility * mul,
                )
            val lightness = ColorMath.brightness(this@GrandpaSingleAction.landscapeView.context.sky.color)
            // def keeps the transform as it was before findColorTransform fills ct with the
            // distance-based light transform, so the two ends of the blend differ.
            val ct = this@GrandpaSingleAction.spineObject.requestColorTransform()
            val def = ct.copyOf()
            this@GrandpaSingleAction.landscapeView.context.findColorTransform(
                ct,
                this@GrandpaSingleAction.actor.distanceMeters,
                "light",
            )
            // candle light, weighted by its alpha and halved
            val glow =
                Vec3(
                    colorTransform.data[0] * colorTransform.data[3] * 0.5f,
                    colorTransform.data[1] * colorTransform.data[3] * 0.5f,
                    colorTransform.data[2] * colorTransform.data[3] * 0.5f,
                )
            // The body gets ct tinted by the glow, blended with def by the sky brightness.
            this@GrandpaSingleAction.spineObject.colorTransform =
                ColorUtil.interpolate(
                    ColorUtil.setTint(
                        ct,
                        Vec4(glow, alpha = 1f),
                    ),
                    def,
                    lightness,
                )
            this@GrandpaSingleAction.spineObject.applyColorTransform()
            // Candle and flame slots are brightened by 1.75 on every channel and use the candle
            // alpha, so they fade and flicker with it.
            this@GrandpaSingleAction.spineObject.setSlotColorTransform(
                "candle",
                ColorUtil.setTint(ct, Vec4(Vec3(1.75f), alpha = colorTransform.data[3])),
                true,
            )
            this@GrandpaSingleAction.spineObject.setSlotColorTransform(
                "flame",
                ColorUtil.setTint(ct, Vec4(Vec3(1.75f), alpha = colorTransform.data[3])),
                true,
            )
            // Example: with alpha 1 the glare tint is (1.75, 1.05, 0.175), applied at alpha 0.6.
            val glare =
                Vec3(
                    colorTransform.data[0] * 1.75f,
                    colorTransform.data[1] * 1.75f,
                    colorTransform.data[2] * 1.75f,
                )
            this@GrandpaSingleAction.spineObject.setSlotColorTransform(
                "fx_0003_glare_2",
                ColorUtil.setTint(ct, Vec4(glare, alpha = colorTransform.data[3] * 0.6f)),
                true,
            )
        }
    }

    /**
     * Base for the door scenes: setup places and shows the actor by the door and starts both the
     * actor take and the door take, and update2 waits for the actor take to end.
     */
    abstract inner class DoorPeepCommand(
        private val anim: String,
        private val doorName: String,
    ) : Command() {
        override fun update2(dt: Float) {
            val track = this@GrandpaSingleAction.arenaActor.animationTracks[0]
            // Returns while track 0 still plays; a missing track counts as done, so the actor is
            // put back and hidden right away.
            if (track != null && !track.isComplete) return
            val localPoint = this@GrandpaSingleAction.nav.getNode(2).position
            this@GrandpaSingleAction.actor.worldX = localPoint.x
            this@GrandpaSingleAction.actor.worldY = 0f
            this@GrandpaSingleAction.actor.worldZ = localPoint.values[1]
            this@GrandpaSingleAction.actor.isVisible = false
            this@GrandpaSingleAction.actor.exited()
            this.finish2()
        }

        override fun setup() {
            val localPoint = this@GrandpaSingleAction.nav.getNode(2).position
            // Offset from node 2: 100 less in x, y at -25 and 2 more in z, with fixed direction2
            // and pseudoZ values for the take.
            this@GrandpaSingleAction.actor.worldX = localPoint.x - 100f
            this@GrandpaSingleAction.actor.worldY = -25f
            this@GrandpaSingleAction.actor.worldZ = localPoint.values[1] + 2.0f
            this@GrandpaSingleAction.direction2 = 2
            this@GrandpaSingleAction.actor.isVisible = true
            this@GrandpaSingleAction.actor.pseudoZ = 1219f
            this@GrandpaSingleAction.arenaActor.trackNames[0] = ""
            this@GrandpaSingleAction.animationTracks.playAnimation(0, this.anim, false)
            // The door plays doorName scaled by timeFactor, then idle is requested with the flag
            // set to true.
            this@GrandpaSingleAction.villageArena.doorController.playAnimation(this.doorName, this@GrandpaSingleAction.timeFactor)
            this@GrandpaSingleAction.villageArena
                .doorController
                .playAnimation(
                    "idle",
                    this@GrandpaSingleAction.timeFactor,
                    true,
                )
            // Copies Point2(0f) into the x and z parts of the transition velocity and leaves its y
            // part as it was.
            val transition = this@GrandpaSingleAction.cmdTransition
            val translation = transition.velocity
            val vec = Point2(0f)
            translation.values[0] = vec.values[0]
            translation.values[2] = vec.values[1]
        }
    }

    override fun onEnterHook() {
        val path =
            this.nav
                .getNode(2)!!
                .position
        // Hidden start point: x from node 2, z from its second value plus 2; y is not touched
        // here.
        this.actor.worldX = path.values[0]
        this.actor.worldZ = path.values[1] + 2.0f
        this.actor.isVisible = false
        val farPoints0 = listOf(9, 0, 1, 3)
        // Indexed by variant, so variant must be 0 to 5; variants 1 and 2 both feed the chickens.
        val vars = arrayOf(ShakeFistCommand::class, FeedChickenCommand::class, FeedChickenCommand::class, GoOutWithGunCommand::class, PeepOutCommand::class, PeepOutCandleCommand::class)
        val nextKey = vars[this.variant]
        // Door scenes need no walking: the actor switches its base animation and runs the one
        // command.
        if (listOf(ShakeFistCommand::class, GoOutWithGunCommand::class, PeepOutCommand::class, PeepOutCandleCommand::class).contains(nextKey)) {
            this.human.baseAnimation = "naked_flowers"
            this.addCommand(this.commandRegistry!!.create(nextKey))
        } else {
            // This branch runs only for FeedChickenCommand, so the random far point is always
            // replaced by node 20.
            var targetPoint = farPoints0.random()
            if (nextKey == FeedChickenCommand::class) {
                targetPoint = 20
            }
            // Route from the node nearest the actor to the target; checkNotNull throws if no route
            // is found.
            val path = checkNotNull(this.nav.findNodeRoute(this.nav.findNearestNodeIndex(this.positionRelativeToOrigin), targetPoint))
            this.startWalking()
            // path[0] is the start node, so the walk out begins at index 1, and the walk back runs
            // from size - 2 down to 0. Example: path [4, 7, 20] gives moves to 7 and 20, then to 7
            // and 4.
            for (i in 1..<path.size) {
                this.addCommand(MoveActorCommand(path[i]))
            }
            this.addCommand(this.commandRegistry!!.create(nextKey))
            if (nextKey == FeedChickenCommand::class) {
                // second time
                this.addCommand(FeedChickenCommand())
            }
            for (i in (path.size - 2) downTo 0) {
                this.addCommand(MoveActorCommand(path[i]))
            }
            this.addCommand(WaitDoorCommand())
            this.addCommand(this.human.createHomeInCommand())
        }
        // Queued in both branches, after the door command or after the home-in command.
        this.addCommand(FinishCommand())
    }

    override fun onThinkStep() {
    }

    override fun getRotationAnim(
        walkAnim: String,
        mirror: Boolean,
    ): String? {
        for (name in this.walkAnims) {
            if (walkAnim == name) return "rotation/0"
        }
        return super.getRotationAnim(walkAnim, mirror)
    }

    override fun getMixDuration(
        cur: String,
        next: String,
    ): Float {
        // The four door takes start with no blend from the current animation; other pairs use the
        // base value.
        when (next) {
            "mini_scene/go_out_with_a_gun" -> return 0f
            "mini_scene/peep_out_candle" -> return 0f
            "mini_scene/peep_out" -> return 0f
            "mini_scene/shake_ones_fist" -> return 0f
        }
        return super.getMixDuration(cur, next)
    }

    override val speed: Float
        get() {
            // Variants 0 and 3 (fist and gun) get speed 0.1; all others get 0.
            if (this.variant == 0 || this.variant == 3) return 0.1f
            return 0f
        }
}
