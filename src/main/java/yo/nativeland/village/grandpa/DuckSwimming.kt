/*
 * Scripts a grandpa's rubber-duck swim as a queue of commands. onEnterHook hides the actor near
 * nav node 2, preloads both sounds and switches to the naked skin, then queues an entry that ends
 * in a jump into the water. Each think step then queues a flip plus a random mix of swim, quack,
 * slide, sit-back and delay commands, until the cycles run out or the current command is finished,
 * when the exit sequence is queued instead. The inner commands share cmdTransition,
 * animationTracks and direction2 with the outer behavior, and doDispose restores the walk profile
 * captured in onEnterHook.
 */
package yo.nativeland.village.grandpa

import kotlin.math.abs
import kotlin.math.sign
import kotlin.random.Random
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec3
import rs.lib.mp.sound.Sound
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.command.DelayCommand
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.lib.mp.gl.landscape.arena.walk.WalkParams
import yo.nativeland.village.commands.MoveActorCommand
import yo.nativeland.village.commands.WaitDoorCommand

class DuckSwimming : GrandpaBase("grandpa_duck_swimming") {
    private lateinit var splash: SkeletonActor
    private lateinit var defaultRunProfile: WalkParams
    /**
     * Random.nextInt's upper bound is exclusive, so the duck gets 4 to 8 swim rounds; onThinkStep
     * decrements this once per round it queues.
     */
    private var swimCycles = Random.nextInt(4, 9)
    /**
     * Set in onEnterHook to between 6000 and 15000 ms; it is the upper bound for the sit-back
     * delay.
     */
    private var timeoutMs = 0L
    private lateinit var splashSound: Sound
    private lateinit var duckSound: Sound
    /**
     * While null, getAnimationName falls back to the base class; the mode commands set it to the
     * duck run or walk animation.
     */
    private var animationOverride: String? = null
    /**
     * Casts on every access, so it throws if the actor is not a GrandpaActor.
     */
    private val skeleton: GrandpaActor get() = actor as GrandpaActor

    override fun onThinkStep() {
        // Keep swimming until the cycles run out, then head back home
        if (swimCycles == 0 || commandQueue.current.finished) {
            scheduleExitActions()
            return
        }
        // Turns the duck to direction 2 before a round; FlipCommand finishes at once if it already
        // faces that way.
        addCommand(FlipCommand(2))
        scheduleRandomActions()
        swimCycles--
    }

    override fun doDispose() {
        super.doDispose()
        duckSound.dispose()
        splashSound.dispose()
        // defaultRunProfile is lateinit, so this line needs onEnterHook to have run first.
        skeleton.runWalkState = defaultRunProfile
    }

    override fun onEnterHook() {
        defaultRunProfile = skeleton.runWalkState
        splash = villageArena.parts.getOrCreateWaterPluh()
        // For example, nextFloat 0.5 gives (6 + 4.5) * 1000 = 10500 ms.
        timeoutMs = ((6 + random.nextFloat() * 9) * 1000L).toLong()
        cmdTransition.inertia = SkeletonActor.InertiaMode.INERTIA

        // Node 2 gives x from data[0] and z from data[1] plus 2. The actor stays hidden until a
        // mode command makes it visible.
        val arrivePoint = nav.getNode(2).position.data
        actor.worldX = arrivePoint[0]
        actor.worldZ = arrivePoint[1] + 2.0f
        actor.isVisible = false

        splashSound = arenaView.getSoundManager().getSound("village/village_splash.ogg")
        splashSound.preload()
        duckSound = arenaView.getSoundManager().getSound("village/rubber_duck.ogg")
        duckSound.preload()

        skeleton.baseAnimation = skeleton.getNakedSkin()

        // With flag 1 the walk in is skipped: spawn is called for node 18 and the duck quacks.
        // Otherwise 70% of entries run to node 18 with point (-20, 40) and then switch to walk,
        // and 30% walk to point (0, 40). All three paths end with the jump queued below.
        if (hasFlag(1)) {
            spawn(18, 200f, 40f)
            direction2 = 1
            addCommand(QuackCommand())
        } else if (Random.nextFloat() < 0.7f) {
            enterScene()
            addCommand(SetRunModeCommand())
            addCommand(MoveActorCommand(18, Point2(-20f, 40f)))
            addCommand(SetWalkModeCommand())
        } else {
            enterScene()
            addCommand(SetWalkModeCommand())
            addCommand(MoveActorCommand(18, Point2(0f, 40f)))
        }

        addCommand(JumpCommand())
    }

    /**
     * Movement is allowed only while the current command is prepared and not yet finished.
     */
    override fun canMove(): Boolean = !commandQueue.current.finished && commandQueue.current.prepared

    override fun getAnimationName(t: Float, flag: Boolean): String? = animationOverride ?: super.getAnimationName(t, flag)

    override val speed: Float get() = speedMultiplier

    /**
     * Blending into the sit-back idle takes 0.8 s, and any home_out animation cuts in with no
     * blend.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (next == "duck/swimming_idle2") return 0.8f
        if (next.contains("home_out")) return 0f
        return super.getMixDuration(cur, next)
    }

    /**
     * Ignores index, so every exit home uses the same pair.
     */
    override fun getHomeAnim(index: Int): Pair<String, String> = "duck/home_out" to "open_home_out"

    /**
     * Swim targets are offsets from node 18's x, so a round swims out to +850, turns to direction
     * 1 and comes back to +450 or +650. The 20% branch ends the round at +450 with no slide,
     * sit-back or second quack.
     */
    private fun scheduleRandomActions() {
        addCommand(SwimCommand(850f))
        if (Random.nextFloat() < 0.5f) {
            addCommand(QuackCommand())
        }
        addCommand(FlipCommand(1))
        if (Random.nextFloat() < 0.2f) {
            addCommand(SwimCommand(450f))
            return
        }
        addCommand(SwimCommand(650f))
        if (Random.nextFloat() < 0.5f) {
            addCommand(SlideCommand(250f))
        }
        if (Random.nextFloat() < 0.5f) {
            addCommand(SitBackCommand(850f))
            // The delay is between 4000 ms and timeoutMs, which is always above 4000 because
            // timeoutMs is at least 6000.
            addCommand(DelayCommand(random.nextLong(4000L, timeoutMs)))
        }
        if (Random.nextFloat() < 0.5f) {
            addCommand(QuackCommand())
        }
    }

    /**
     * The exit sequence faces direction 1, swims to node 18's x plus 120, climbs out, walks to
     * node 2, waits at the door, goes in home and finishes the behavior.
     */
    private fun scheduleExitActions() {
        if (skeleton.direction != 1) {
            addCommand(FlipCommand(1))
        }
        addCommand(SwimCommand(120f))
        addCommand(ComeAshoreCommand())
        addCommand(SetWalkModeCommand())
        addCommand(MoveActorCommand(2))
        addCommand(WaitDoorCommand())
        addCommand(GrandpaActor.HomeInBehavior(skeleton).apply {
            // The home-in step may not be left early, and it uses the duck's home-in animation
            // pair.
            setLeaveAllowed(false)
            animPair = "duck/home_in" to "open_home_in"
        })
        addCommand(FinishCommand())
    }

    /**
     * trackIndex is the direction to face. Each update slows the transition velocity toward zero
     * with factor 0.2, so the duck stops while it turns.
     */
    inner class FlipCommand(private val trackIndex: Int) : Command() {
        override val name3: String = "duckFlip"

        override fun update2(dt: Float) {
            cmdTransition.update(Point2(0f), 0.2f, dt)
        }

        override fun setup() {
            if (direction2 == trackIndex) {
                finish2()
                return
            }
            // When the first rotation completes, direction2 is set, the rotation is played again
            // with no mix, and finish2 is posted through the landscape thread controller instead
            // of being called inside the animation callback.
            animationTracks.playAnimation(0, "duck/rotation", false)?.runOnComplete {
                direction2 = trackIndex
                val entry = animationTracks.playTrackAnimation(0, AnimationData("duck/rotation", false, false, true))
                entry?.setMixDuration(0f)
                entry?.runOnComplete {
                    landscapeContext.threadController.post { finish2() }
                }
            }
        }
    }

    inner class QuackCommand : Command() {
        override val name3: String = "duckQuack"

        override fun update2(dt: Float) {
            cmdTransition.update(Point2(0f), 0.3f, dt)
        }

        override fun setup() {
            // checkNotNull throws if the animation does not start. An event of type 5 named "snd"
            // plays the quack, and type 3 ends the command.
            checkNotNull(animationTracks.playAnimation(0, "duck/krya_krya", false)).setListener { _, eventType, _, eventName ->
                if (eventType == 5 && eventName == "snd") {
                    arenaActor.sound.playLoadedSound(duckSound)
                }
                if (eventType == 3) {
                    finish2()
                }
            }
        }
    }

    /**
     * The sign of remainingDistance sets the swim direction. For example, with node 18 at x 100
     * and a goal of 850 the target is 950; from x 300 the duck moves at +1.25 × walkScale until
     * worldX >= 950.
     */
    inner class SwimCommand(private val distanceGoal: Float) : Command() {
        override val name3: String = "duckSwim"
        private var targetX = 0f
        private var remainingDistance = 0f

        override fun update2(dt: Float) {
            cmdTransition.update(
                Point2(arenaActor.walkScale * 1.25f * sign(remainingDistance), 0f),
                2f,
                dt,
            )
            if (remainingDistance > 0f && actor.worldX >= targetX) {
                finish2()
                return
            }
            if (remainingDistance < 0f && actor.worldX <= targetX) {
                finish2()
            }
        }

        override fun setup() {
            targetX = nav.getNode(18).position.data[0] + distanceGoal
            remainingDistance = targetX - actor.worldX
            animationTracks.playAnimation(0, "duck/swimming", true)
        }
    }

    inner class SlideCommand(private val distanceGoal: Float) : Command() {
        override val name3: String = "duckSlide"
        private var targetX = 0f
        private var remainingDistance = 0f

        /**
         * The slide only coasts: velocity decays toward zero, and the command ends when the target
         * is passed or the x speed drops below 0.1.
         */
        override fun update2(dt: Float) {
            cmdTransition.update(Point2(0f), 0.3f, dt)
            if (remainingDistance > 0f && actor.worldX >= targetX ||
                remainingDistance < 0f && actor.worldX <= targetX ||
                abs(cmdTransition.velocity.v[0]) < 0.1f
            ) {
                finish2()
            }
        }

        override fun setup() {
            targetX = nav.getNode(18).position.data[0] + distanceGoal
            remainingDistance = targetX - actor.worldX
            animationTracks.playAnimation(0, "duck/swimming_idle", true)
        }
    }

    inner class JumpCommand : Command() {
        override val name3: String = "jump"
        private lateinit var track: SpineTrackEntry
        private var jumpFrame = 0
        private var started = false

        override fun update2(dt: Float) {
            val frame = track.currentFrame
            // The forward target speed stays zero until the jump animation reaches frame 25,
            // unless the duck came in running.
            val availability = if (isRunAnimation() || frame >= 45 || frame >= 25) 1f else 0f
            cmdTransition.update(
                Point2(availability * arenaActor.walkSpeed * arenaActor.walkScale, 0f),
                2f,
                dt,
            )
            // Show the splash once, when the jump reaches the water
            if (frame > jumpFrame && !started) {
                started = true
                // The splash sits 50 units ahead of the duck, at height 10 and one unit nearer in
                // z. Clearing track 0 before setAnimation restarts the splash from its first
                // frame.
                splash.worldX = actor.worldX + 50f
                splash.worldY = 10f
                splash.worldZ = actor.worldZ - 1f
                arenaActor.sound.playLoadedSound(splashSound)
                splash.isVisible = true
                splash.spineObject.getState().clearTrack(0)
                splash.spineObject.getState().setAnimation(0, "animation", false)
            }
            if (track.isComplete) {
                finish2()
            }
        }

        override fun setup() {
            // A run-up jump reaches the water at frame 40 and starts with x velocity 2. A standing
            // jump waits until frame 70.
            val entry = if (isRunAnimation()) {
                jumpFrame = 40
                cmdTransition.velocity = Vec3(2f, 0f, 0f)
                animationTracks.playAnimation(0, "duck/jump_after_run", false)
            } else {
                jumpFrame = 70
                animationTracks.playAnimation(0, "duck/jump_water", false)
            }
            track = checkNotNull(entry)
        }

        /**
         * A jump counts as a run-up when the name on track 0 contains "run", as "duck/run" from
         * SetRunModeCommand does.
         */
        fun isRunAnimation(): Boolean = arenaActor.trackNames[0].contains("run")
    }

    inner class ComeAshoreCommand : Command() {
        override val name3: String = "duckComeAshore"

        override fun update2(dt: Float) {
            val track = spineObject.getState().getCurrent(0)
            if (track?.animationName == "duck/get_out_of_water") {
                // The duck drifts left 33 units per second while climbing out; dt 0.5 moves it
                // 16.5.
                actor.worldX = actor.worldX - dt * 33f
            }
            arenaActor.animationTracks[0]?.let {
                if (it.isComplete) finish2()
            }
        }

        override fun setup() {
            // Zeroes the x and z velocity so no swim momentum carries onto the shore.
            val velocity = cmdTransition.velocity
            val target = Point2(0f)
            velocity.v[0] = target.data[0]
            velocity.v[2] = target.data[1]
            animationTracks.playAnimation(0, "duck/get_out_of_water", false)
        }
    }

    /**
     * Works like SlideCommand but plays the second idle animation, which getMixDuration blends in
     * over 0.8 s.
     */
    inner class SitBackCommand(private val distanceGoal: Float) : Command() {
        override val name3: String = "duckSitBack"
        private var targetX = 0f
        private var remainingDistance = 0f

        override fun update2(dt: Float) {
            cmdTransition.update(Point2(0f), 0.3f, dt)
            if (remainingDistance > 0f && actor.worldX >= targetX ||
                remainingDistance < 0f && actor.worldX <= targetX ||
                abs(cmdTransition.velocity.v[0]) < 0.1f
            ) {
                finish2()
            }
        }

        override fun setup() {
            targetX = nav.getNode(18).position.data[0] + distanceGoal
            remainingDistance = targetX - actor.worldX
            animationTracks.playAnimation(0, "duck/swimming_idle2", true)
        }
    }

    inner class SetRunModeCommand : Command() {
        override val name3: String = "duckSetModeRun"

        /**
         * Runs entirely in setup and finishes at once, so the switch takes no frames; it also
         * makes the actor visible after onEnterHook hid it.
         */
        override fun setup() {
            actor.isVisible = true
            startRunning()
            skeleton.runWalkState = skeleton.getWalkBehavior()
            animationOverride = "duck/run"
            finish2()
        }
    }

    inner class SetWalkModeCommand : Command() {
        override val name3: String = "duckSetModeWalk"

        override fun setup() {
            actor.isVisible = true
            // Puts back the profile captured in onEnterHook, undoing SetRunModeCommand's swap.
            skeleton.runWalkState = defaultRunProfile
            startWalking()
            animationOverride = "duck/walk"
            finish2()
        }
    }

    companion object
}
