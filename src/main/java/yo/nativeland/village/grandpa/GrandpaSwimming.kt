/*
 * A grandpa activity that takes the actor into the water, runs a few swim cycles and brings him
 * back home. onEnterHook places him, fetches the splash actors and sound, then queues one of three
 * ways to reach the water, followed by a JumpCommand. After that, each onThinkStep call queues
 * either another swim sequence or, once cycleCounter reaches zero, the shore sequence that ends in
 * FinishCommand. The inner commands share splash, splashLoop, targetX and remainingDistance, so
 * onEnterHook must assign the splash actors before any command's setup runs. doDispose puts back
 * the run profile captured on entry.
 */
package yo.nativeland.village.grandpa

import kotlin.math.sign
import kotlin.random.Random
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec3
import rs.lib.mp.sound.Sound
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.command.DelayCommand
import yo.lib.mp.gl.landscape.arena.walk.WalkParams
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.commands.GoCommand
import yo.nativeland.village.commands.IdleCommand
import yo.nativeland.village.commands.MoveActorCommand
import yo.nativeland.village.commands.SetModeCommand
import yo.nativeland.village.commands.WaitDoorCommand

class GrandpaSwimming : GrandpaBase2("grandpa_swimming") {
    /**
     * Random.nextInt(2, 5) yields 2 to 4 swim sequences before the shore sequence is queued, and
     * each sequence holds two surface-swim-dive loops.
     */
    private var cycleCounter = Random.nextInt(2, 5)

    private lateinit var splashSound: Sound
    lateinit var splash: SkeletonActor
    lateinit var splashLoop: SkeletonActor

    private fun queueSwimSequence() {
        // Both swim distances are measured from nav node 40 rather than from the current position.
        // With node 40 at x = 100, the first swim ends at 100 + 550 * 1.5625 ≈ 959 and the second
        // at ≈ 287, so the second swim heads back left.
        addCommand(DelayCommand((random.nextLong(3000L, 5000L))))
        addCommand(SurfaceCommand(2))
        addCommand(IdleSwimCommand(random.nextInt(1000, 5000)))
        addCommand(SwimCommand(550))
        addCommand(DiveCommand())
        addCommand(DelayCommand((random.nextLong(3000L, 5000L))))
        addCommand(SurfaceCommand(1))
        addCommand(IdleSwimCommand(random.nextInt(1000, 5000)))
        addCommand(SwimCommand(120))
        addCommand(DiveCommand())
    }

    private fun queueShoreSequence() {
        addCommand(DelayCommand(500))
        addCommand(SurfaceCommand(1))
        addCommand(ComeAshoreCommand())
        // The pose is reset after the shore animations finish and before the walk to node 2
        // begins.
        enqueueCallback {
            grandpa.resetPose()
        }
        addCommand(GoCommand(2))
        addCommand(WaitDoorCommand())
        val cmd = GrandpaActor.HomeInBehavior(grandpa)
        cmd.leaveAllowed = true
        addCommand(cmd)
        addCommand(FinishCommand())
    }

    /**
     * Plays one of two water-testing animations, chosen at random, and finishes once track 0 is
     * empty or complete.
     */
    inner class TryWaterCommand : Command() {
        override val name3 = "try_water"

        override fun update2(dt: Float) {
            // This is repeated every frame, so the loop splash stays hidden until SwimCommand
            // raises it.
            splashLoop.alpha = 0f
            val te = arenaActor.animationTracks[0]
            if (te != null && !te.isComplete) return
            finish2()
        }

        override fun setup() {
            if (random.nextBoolean()) {
                animationTracks.playAnimation(0, "swimming/testing_water", false)
            } else {
                animationTracks.playAnimation(0, "swimming/testing_water2", false)
            }
        }
    }

    inner class DiveCommand : Command() {
        override val name3 = "dive"

        override fun update2(dt: Float) {
            splashLoop.alpha = 0f
            val te = arenaActor.animationTracks[0]
            if (te != null && !te.isComplete) return
            finish2()
        }

        /**
         * The splash is placed at the actor's x, at a fixed height of 10 and one unit lower in z.
         * Because the track is cleared first, the queued splash starts 0.6 s after the dive.
         */
        override fun setup() {
            animationTracks.playAnimation(0, "swimming/dive", false)
            splash.worldX = actor.worldX
            splash.worldY = 10f
            splash.worldZ = actor.worldZ - 1
            splash.spineObject.state.clearTrack(0)
            splash.spineObject.state.addAnimation(0, "animation2", false, 0.6f)
        }
    }

    inner class SurfaceCommand(private val depth: Int) : Command() {
        override val name3 = "surface"

        override fun update2(dt: Float) {
            splashLoop.alpha = 0f
            val te = arenaActor.animationTracks[0]
            if (te != null && !te.isComplete) return
            finish2()
        }

        override fun setup() {
            // depth is passed straight into direction2; the swim sequence uses 2 for the first
            // surfacing and 1 for the second.
            direction2 = depth
            animationTracks.playAnimation(0, "swimming/float", false)
            splash.worldX = actor.worldX
            splash.worldY = 10f
            splash.worldZ = actor.worldZ - 1
            // Unlike the dive, the surfacing splash is set rather than queued, so it plays at
            // once.
            splash.spineObject.state.setAnimation(0, "animation2", false)
        }
    }

    /**
     * SwimCommand writes these in setup and reads them in update2. The sign of remainingDistance
     * fixes the direction of travel for the whole swim.
     */
    private var targetX = 0f
    private var remainingDistance = 0f

    inner class IdleSwimCommand(duration: Int) : IdleCommand(duration) {
        override val name3 = "idleSwim"

        override fun setup() {
            animationTracks.playAnimation(0, "swimming/idle", true)
        }
    }

    inner class SwimCommand(private val distance: Int) : Command() {
        override val name3 = "swim"

        override fun setup() {
            val pos = nav.getNode(40).position
            targetX = pos.x + distance * 1.5624999f
            remainingDistance = targetX - actor.worldX
            animationTracks.playAnimation(0, "swimming/swim_start", true)
            // Both go on track 0; getMixDuration gives swim_start a 0.2 s blend and swim
            // none.
            animationTracks.playAnimation(0, "swimming/swim", true, true)
            splashLoop.spineObject.setAnimation(0, "animation", true, false)
            splashLoop.alpha = 0.5f
            splashLoop.spineObject.isVisible = true
        }

        override fun update2(dt: Float) {
            // The speed is 80 * 1.5625 = 125 units per second times walkScale, so a 0.016 s frame
            // moves the actor about 2 units.
            actor.worldX += (sign(remainingDistance) * dt * 80 * 1.5624999f * arenaActor.walkScale)
            // The loop splash trails about 55 units behind the actor, on whichever side he is
            // coming from.
            splashLoop.worldX = actor.worldX - (35f * 1.5624999f * sign(remainingDistance))
            splashLoop.worldZ = actor.worldZ

            // The end test checks for passing the target rather than equality, so a frame that
            // overshoots targetX still finishes the swim.
            if (remainingDistance > 0 && actor.worldX >= targetX) {
                finish2()
                splashLoop.alpha = 0f
            } else if (remainingDistance < 0 && actor.worldX <= targetX) {
                finish2()
                splashLoop.alpha = 0f
            }
        }
    }

    /**
     * Plays a jump animation and, once its frame passes splashFrame, shows one splash 250 units
     * ahead with the splash sound. On completion it moves the actor forward 234.375 units, so he
     * stands where the animation left him.
     */
    inner class JumpCommand : Command() {
        override val name3 = "jump"
        private var hasSplashed = false
        private var splashFrame = 0
        private lateinit var track: SpineTrackEntry

        private fun wasRunning(): Boolean {
            // A track name starting with "run" means the actor arrived running, which happens on
            // the HomeRunOutCommand path.
            val name = arenaActor.trackNames[0]
            return name.startsWith("run")
        }

        override fun setup() {
            track = checkNotNull(if (wasRunning()) {
                splashFrame = 40
                // The running jump adds 1.5 to the x velocity and starts with no mix, so the run
                // flows straight into the jump.
                cmdTransition.velocity = cmdTransition.velocity + Vec3(1.5f, 0f, 0f)
                animationTracks.playTrackAnimation(0, AnimationData("swimming/jump_after_run", false, mix = 0f))
            } else {
                splashFrame = 70
                animationTracks.playAnimation(0, "swimming/jump_water", false)
            })
        }

        override fun update2(dt: Float) {
            var cf = track.currentFrame
            cmdTransition.update(Point2(0f), 2f, dt)
            // hasSplashed makes the splash and the sound fire only once per jump.
            if (!hasSplashed && cf > splashFrame) {
                hasSplashed = true
                splash.worldX = actor.worldX + 250f
                splash.worldY = 10f
                splash.worldZ = actor.worldZ
                splash.isVisible = true
                splash.spineObject.setAnimation(0, "animation", false, false)
                arenaActor.sound.playLoadedSound(splashSound)
            }
            if (track.isComplete) {
                actor.worldX += 234.37498f
                finish2()
            }
        }
    }

    inner class ComeAshoreCommand : Command() {
        override val name3 = "comeAshore"

        /**
         * The shake animation is queued behind get_out_of_water on track 0.
         */
        override fun setup() {
            // Stop horizontal drift on the ground plane
            val velocity = cmdTransition.velocity
            val target = Point2(0f)
            velocity.x = target.x
            velocity.z = target.y
            animationTracks.playAnimation(0, "swimming/get_out_of_water", false)
            animationTracks.playAnimation(0, "swimming/shake_after_water", false, true)
        }

        override fun update2(dt: Float) {
            val cur = spineObject.state.getCurrent(0)?.animationName
            // The actor drifts left at 33 * 1.5625 ≈ 52 units per second only while the get-out
            // animation is current.
            if (cur == "swimming/get_out_of_water") {
                actor.worldX -= (dt * 33f * 1.5624999f)
            }
            val te = arenaActor.animationTracks[0]
            if (te != null && te.isComplete) {
                finish2()
            }
        }
    }

    /**
     * Places the actor at nav node 2 and plays the run-out animation together with the door. It
     * finishes when track 0 is missing or complete.
     */
    inner class HomeRunOutCommand : Command() {
        override val name3 = "homeRunOut"

        override fun setup() {
            direction2 = 2

            val pos = nav.getNode(2).position
            actor.worldX = pos.x
            actor.worldY = 0f
            actor.worldZ = pos.y
            // pseudoZ is pinned while running out of the door, and finish2 sets it back to NaN.
            actor.pseudoZ = 1219f
            actor.isVisible = true
            animationTracks.playAnimation(0, "home_out/home_out_run", false)
            villageArena.doorController.playAnimation("open_home_out_run", timeFactor)
            villageArena.doorController.playAnimation("idle", timeFactor, true)
        }

        override fun update2(dt: Float) {
            val te = arenaActor.animationTracks[0]
            if (te == null) {
                finish2()
                return
            }

            if (te.isComplete) {
                finish2()
            }
        }

        override fun finish2() {
            super.finish2()
            actor.pseudoZ = Float.NaN
        }
    }

    override fun onThinkStep() {
        if (cycleCounter == 0) {
            queueShoreSequence()
        } else {
            queueSwimSequence()
            cycleCounter--
        }
    }

    /**
     * RandomIdleActivity.pickRandomHuman uses this value as the activity's weight.
     */
    override val speed: Float get() {
        return speedMultiplier
    }

    private lateinit var defaultRunProfile: WalkParams

    override fun doDispose() {
        super.doDispose()
        grandpa.runWalkState = defaultRunProfile
    }

    override fun onEnterHook() {
        // Taken before any profile change so doDispose and the callback at 305 can return
        // to it.
        defaultRunProfile = grandpa.runWalkState
        cmdTransition.inertia = SkeletonActor.InertiaMode.INERTIA
        splash = villageArena.parts.getOrCreateWaterPluh()
        splashLoop = villageArena.parts.getOrCreateWaterSplash()

        val pos = nav.getNode(2).position
        actor.worldX = pos.x
        actor.worldZ = pos.y + 2f
        actor.isVisible = false

        splashSound = arenaView.getSoundManager().getSound("village/village_splash.ogg")
        grandpa.baseAnimation = grandpa.getNakedSkin();

        // Flag 1 spawns the actor directly at node 18. Otherwise there is a 70% chance he runs out
        // of the house using the walk behavior as his run profile. In the remaining case he walks
        // from the entrance, may stretch, and tests the water.
        if (hasFlag(1)) {
            spawn(18, 0f, 40f)
            direction2 = 2
        } else if (Random.nextFloat() < 0.7f) {
            addCommand(WaitDoorCommand())
            enqueueCallback { prepareSpawn() }
            addCommand(HomeRunOutCommand())
            addCommand(SetModeCommand("run"))
            enqueueCallback {
                grandpa.runWalkState = grandpa.getWalkBehavior()
            }
            addCommand(MoveActorCommand(18, Point2(-20f, 40f)))
            enqueueCallback {
                grandpa.runWalkState = defaultRunProfile
            }
            addCommand(SetModeCommand("walk"))
        } else {
            spawnAtEntrance()
            if (moodTool.checkStretchDue() && !human.hasCarryItem) {
                addCommand(StretchCommand())
            }
            addCommand(SetModeCommand("walk"))
            addCommand(GoCommand(18, Point2(50f, 40f)))
            addCommand(TryWaterCommand())
        }

        // Every entry path ends in the jump, which reads the current track name to choose between
        // the running jump and the standing jump.
        addCommand(JumpCommand())
    }

    /**
     * Transitions into float, swim and home_out animations cut without blending. A swim followed
     * by idle eases over 0.5 s, and any pair not listed here falls back to the base class.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (next == "swimming/float") {
            return 0f
        } else if (next == "swimming/swim_start") {
            return 0.2f
        } else if (next == "swimming/swim") {
            return 0f
        } else if (next == "swimming/run") {
            return 0.3f
        } else if (cur == "swimming/swim" && next == "swimming/idle") {
            return 0.5f
        } else if (next.startsWith("home_out")) {
            return 0f
        }

        return super.getMixDuration(cur, next)
    }

    override fun canMove(): Boolean {
        // Selectable only without precipitation and while the weather is expired.
        return !weatherModel.hasPrecipitation() && weatherModel.isExpired
    }

    companion object
}
