/*
 * Sets up an exercise or meditation scene for the grandpa character by filling a command queue and
 * running it. onEnterHook installs a speed filter for the wheel animations, queues commands chosen
 * by season and workoutType, then starts the queue. getController lazily builds PoseHelper, which
 * picks the navigation node and offsets where the scene is placed and returns this object as its
 * script. The moonwalk commands share moonwalkStart and trackMoonwalk, so MoonwalkRightCommand has
 * to run before MoonwalkLeftCommand. WheelCommand queues a chain of wheel animations on track 0
 * and then waits for that track.
 */
package yo.nativeland.village.grandpa

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import rs.core.App
import rs.core.AngleUtil
import rs.core.random.WeightedRandom
import rs.lib.mp.math.Point2
import rs.lib.mp.script.Script
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.grandpa.tools.GrandpaMood
import yo.lib.mp.gl.landscape.arena.command.RunScriptCommand
import yo.nativeland.village.human.RotateHumanCommand

/**
 * workoutType is compared with WORKOUT, RANDOM and MEDITATION; any other value queues nothing
 * outside autumn.
 */
class GrandpaWorkout(val workoutType: Int) : GrandpaBase2("grandpa_workout") {
    /**
     * Built on the first getController call; PoseHelper's init reads season and workoutType at
     * that moment, so season has to be set before then.
     */
    private val lazyHelper: PoseHelper by lazy {
        PoseHelper()
    }
    /**
     * Assigned in the setup of either moonwalk command; reading it in update2 before any setup has
     * run throws.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry
    /**
     * Written only by MoonwalkRightCommand.setup; MoonwalkLeftCommand reads it as the far end of
     * its slide, so it depends on the right command having run first.
     */
    private var moonwalkStart = Point2()
    var season: String? = null

    /** 1 sets the scene up in place, as a stage still does (flag 1, read by hasFlag). */
    var mode: Int
        get() = flagMask
        set(value) {
            flagMask = value
        }

    /**
     * Every name here makes getRotationAnim return "rotation/0" instead of the base class's
     * choice.
     */
    private val fitnessAnimations = arrayOf(
        "fitness/wheel/wheel_idle",
        "fitness/wheel/wheel_start",
        "fitness/wheel/wheel_finish",
        "fitness/lotos_face_finish",
        "mini_scene/sweat",
        "fitness/headstand",
        "fitness/workout_1",
        "fitness/workout_2",
        "fitness/workout_3",
        "fitness/workout_4",
        "fitness/press_finish",
        "fitness/workout_plank_finish",
        "fitness/slopes",
        "fitness/sit_up1",
        "fitness/moon_walk",
        "fitness/press_start",
        "fitness/workout_plank_start",
        "fitness/breath_after_workout",
        "fitness/lotos_position_start",
        "fitness/lotos_position_idle",
        "fitness/lotos_position_finish",
        "fitness/lotos_face_start",
        "fitness/lotos_face_idle",
        "fitness/lotos_face_idle_levetation"
    )

    /**
     * Returns the lazy PoseHelper, which runs its placement logic on this first access.
     */
    override fun getController(): ArenaTarget = lazyHelper

    override fun isDirectAnimation(baseAnim: String): Boolean {
        // The seven lotos animations answer false; every other name goes through the base rule.
        if (baseAnim in listOf("fitness/lotos_face_finish", "fitness/lotos_position_start", "fitness/lotos_position_idle", "fitness/lotos_position_finish", "fitness/lotos_face_start", "fitness/lotos_face_idle", "fitness/lotos_face_idle_levetation")) return false
        return super.isDirectAnimation(baseAnim)
    }

    override fun onAiRefresh() {
        // In autumn the skin is fixed to "naked_flowers"; otherwise each hat value maps to one
        // skin.
        val animName = if (season == "autumn") "naked_flowers" else when (moodTool.hat) {
            GrandpaMood.Hat.NAKED -> grandpa.getNakedSkin()
            GrandpaMood.Hat.HEADBAND -> "sport"
            GrandpaMood.Hat.WINTER_HAT -> "sport2"
        }
        grandpa.baseAnimation = animName
    }

    override fun onEnterHook() {
        // Installed before the queue is processed, so the wheel animations started by the queued
        // commands pick up these speeds.
        arenaActor.setAnimationFilter { animation, speedScale ->
            getWheelSpeed(animation, speedScale)
        }
        if (season == "autumn") {
            addAutumnCommands()
            commandQueue.processQueue()
        } else {
            when (workoutType) {
                WORKOUT -> addWorkoutSequence()
                RANDOM -> addRandomSequence()
                MEDITATION -> addLotosSequence()
            }
            commandQueue.processQueue()
        }
    }

    private fun addAutumnCommands() {
        // With 0 rotations, WheelCommand plays only wheel_start and wheel_finish, because its loop
        // over 1..0 is empty.
        addCommand(WheelCommand(0))
        addCommand(PlayAnimationCommand("fitness/slopes"))
    }

    // Movement speed for the wheel animations, NaN for all others
    private fun getWheelSpeed(animation: String, speedScale: Float): Float {
        // Example with walkSpeed 2: wheel_start moves at 0.5, wheel_idle at 2, and wheel_finish at
        // 2 while speedScale is below 0.6, otherwise 0.
        return when (animation) {
            "fitness/wheel/wheel_start" -> arenaActor.walkSpeed * 0.25f
            "fitness/wheel/wheel_idle" -> arenaActor.walkSpeed * 1f
            "fitness/wheel/wheel_finish" -> if (speedScale < 0.6f) arenaActor.walkSpeed * 1f else 0f
            else -> Float.NaN
        }
    }

    private fun addRandomSequence() {
        // All seven entries have the same weight of 0.1; the chosen lambda is cast back to a
        // function and invoked, so exactly one sequence is queued.
        val sequences = arrayOf(0.1f to { addPressSequence() }, 0.1f to { addPlankSequence() }, 0.1f to { addSlopesSequence() }, 0.1f to { addMoonwalkSequence() }, 0.1f to { addSitUpSequence() }, 0.1f to { addMoonwalkCommands() }, 0.1f to { addHeadstandSequence() })
        (WeightedRandom(*sequences).next() as () -> Unit).invoke()
        // The sweat clip is optional, but breath_after_workout always closes the random sequence.
        if (Random.nextFloat() < 0.6f) {
            addCommand(PlayAnimationCommand("mini_scene/sweat"))
        }
        addCommand(PlayAnimationCommand("fitness/breath_after_workout", true))
    }

    private fun addHeadstandSequence() {
        // Each exercise first turns the character to a random direction, converted to an integer
        // angle.
        addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(AngleUtil.randomDirection()).toInt())))
        addCommand(PlayAnimationCommand("fitness/headstand"))
    }

    private fun addPressSequence() {
        addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(AngleUtil.randomDirection()).toInt())))
        addCommand(PlayAnimationCommand("fitness/press_start"))
        val pressCount = random.nextInt(3, 7)
        for (i in 0 until pressCount) {
            addCommand(PlayAnimationCommand("fitness/press_anmation", true))
        }
        addCommand(PlayAnimationCommand("fitness/press_finish", true))
    }

    private fun addPlankSequence() {
        addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(AngleUtil.randomDirection()).toInt())))
        addCommand(PlayAnimationCommand("fitness/workout_plank_start"))
        val plankIdleCount = random.nextInt(2, 6)
        for (i in 0 until plankIdleCount) {
            addCommand(PlayAnimationCommand("fitness/workout_plank_idle", true))
        }
        addCommand(PlayAnimationCommand("fitness/workout_plank_finish", true))
    }

    private fun addSlopesSequence() {
        addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(AngleUtil.randomDirection()).toInt())))
        addCommand(PlayAnimationCommand("fitness/slopes"))
    }

    private fun addMoonwalkSequence() {
        // kotlin Random.nextInt(1, 3) gives 1 or 2, and both wheels use the same count.
        val wheelRotationCount = Random.nextInt(1, 3)
        // Queued as a callback so inertia switches on only when the queue reaches this point; the
        // second callback switches it off after the second wheel.
        enqueueCallback {
            cmdTransition.inertia = SkeletonActor.InertiaMode.INERTIA
        }
        // Faces direction 2 for the first wheel and direction 1 for the second.
        addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(2).toInt())))
        addCommand(WheelCommand(wheelRotationCount))
        addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(1).toInt())))
        addCommand(WheelCommand(wheelRotationCount))
        enqueueCallback {
            cmdTransition.inertia = SkeletonActor.InertiaMode.NO_INERTIA
        }
    }

    private fun addSitUpSequence() {
        addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(AngleUtil.randomDirection()).toInt())))
        addCommand(PlayAnimationCommand("fitness/sit_up1"))
    }


    private fun addMoonwalkCommands() {
        // Turns to direction 1 first, then the right and left commands run in that order, which
        // the shared moonwalkStart needs.
        addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(1).toInt())))
        addCommand(MoonwalkRightCommand())
        addCommand(MoonwalkLeftCommand())
    }

    private fun addWorkoutSequence() {
        (0..3).shuffled().forEachIndexed { index, i ->
            when (i) {
                0 -> {
                    addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(AngleUtil.randomDirection()).toInt())))
                    addCommand(PlayAnimationCommand("fitness/workout_1"))
                }
                1 -> {
                    addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(AngleUtil.randomDirection()).toInt())))
                    addCommand(PlayAnimationCommand("fitness/workout_2"))
                }
                2 -> {
                    addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(AngleUtil.randomDirection()).toInt())))
                    addCommand(PlayAnimationCommand("fitness/workout_3"))
                }
                3 -> {
                    addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(AngleUtil.randomDirection()).toInt())))
                    addCommand(PlayAnimationCommand("fitness/workout_4"))
                }
            }
            // Never after the first exercise; after later ones a sweat clip is added when
            // nextFloat exceeds 0.4.
            if (index >= 1 && random.nextFloat() > 0.4f) {
                addCommand(PlayAnimationCommand("mini_scene/sweat"))
            }
        }
        addCommand(PlayAnimationCommand("fitness/breath_after_workout", true))
    }

    private fun addLotosSequence() {
        // A local generator seeded with the current time shadows the inherited random for the rest
        // of this method.
        val random = Random(App.currentTimeMillis())
        (0..1).shuffled().take(2).forEach {
            when (it) {
                0 -> {
                    addCommand(PlayAnimationCommand("fitness/lotos_position_start"))
                    // nextInt(4, 6) yields 4 or 5 idle loops.
                    val idleCount = random.nextInt(4, 6)
                    for (i in 0 until idleCount) {
                        addCommand(PlayAnimationCommand("fitness/lotos_position_idle", true))
                    }
                    addCommand(PlayAnimationCommand("fitness/lotos_position_finish", true))
                }
                1 -> {
                    addCommand(PlayAnimationCommand("fitness/lotos_face_start"))
                    val idleCount = random.nextInt(4, 6)
                    for (i in 0 until idleCount) {
                        addCommand(PlayAnimationCommand("fitness/lotos_face_idle", true))
                    }
                    // Values 0 to 7 of the 10 pick levitation, 8 and 9 pick one more plain idle;
                    // either way one extra loop plays before the finish.
                    if (random.nextInt(10) < 8) {
                        addCommand(PlayAnimationCommand("fitness/lotos_face_idle_levetation", true))
                    } else {
                        addCommand(PlayAnimationCommand("fitness/lotos_face_idle", true))
                    }

                    addCommand(PlayAnimationCommand("fitness/lotos_face_finish", true))
                }
            }
        }
    }

    override fun getRotationAnim(walkAnim: String, z: Boolean): String? {
        return if (walkAnim in fitnessAnimations) {
            "rotation/0"
        } else {
            super.getRotationAnim(walkAnim, z)
        }
    }

    inner class MoonwalkRightCommand : Command() {
        override val name3: String get() = "moonwalkR"

        override fun setup() {
            // The starting point is captured before playback so update2 can interpolate from it.
            moonwalkStart = positionRelativeToOrigin
            trackMoonwalk = animationTracks.playAnimation(0, "fitness/moon_walk", false) ?: error("Required value was null.")
            // Completion of this rotation/0 track ends the command and sets flipState to 2.
            val track = animationTracks.playAnimation(0, "rotation/0", false, true) ?: error("Required value was null.")
            track.runOnComplete {
                arenaActor.flipState = 2
                finish2()
            }
            // Clears the x and z velocity components (v[0] and v[2]) so no earlier motion carries
            // into the slide.
            val velocity = cmdTransition.velocity
            val zero = Point2(0.0f)
            velocity.v[0] = zero.data[0]
            velocity.v[2] = zero.data[1]
        }

        override fun update2(f: Float) {
            val offset = Point2(70f, 0f)
            val moonwalkEnd: Point2 = moonwalkStart.plus(offset)
            val t = trackMoonwalk.trackTime
            // Fraction of the moonwalk played so far; with trackTime 1 and 3 remaining it is 0.25,
            // giving worldX = start + 70 * 0.25 = start + 17.5.
            val curLength = t / (t + trackMoonwalk.trackRemainingTime)
            val limitedLength = min(max(curLength, 0.0f), 1.0f)
            actor.worldX = moonwalkStart.data[0] + (moonwalkEnd.data[0] - moonwalkStart.data[0]) * limitedLength
        }
    }

    inner class MoonwalkLeftCommand : Command() {
        override val name3: String get() = "moonwalkL"

        override fun setup() {
            // Sets neither moonwalkStart nor velocity; both come from MoonwalkRightCommand.
            trackMoonwalk = animationTracks.playAnimation(0, "fitness/moon_walk", false, true) ?: error("Required value was null.")
            val track = animationTracks.playAnimation(0, "rotation/0", false, true) ?: error("Required value was null.")
            track.runOnComplete {
                arenaActor.flipState = 1
                finish2()
            }
        }

        override fun update2(f: Float) {
            val offset = Point2(70f, 0f)
            val moonwalkEnd: Point2 = moonwalkStart.plus(offset)
            val t = trackMoonwalk.trackTime
            val curLength = t / (t + trackMoonwalk.trackRemainingTime)
            val limitedLength = min(max(curLength, 0.0f), 1.0f)
            // Runs the same 70-unit slide backwards: at fraction 0.25, worldX = start + 70 - 17.5
            // = start + 52.5.
            actor.worldX = moonwalkEnd.data[0] + (moonwalkStart.data[0] - moonwalkEnd.data[0]) * limitedLength
        }
    }


    private inner class PoseHelper : BaseVillageActivity() {
        init {
            val workoutType = this@GrandpaWorkout.workoutType
            var nodeIdx = 0
            // True only for MEDITATION when random.nextInt(2) returns 0.
            val meditates = workoutType == MEDITATION && random.nextInt(2) == 0

            if (season == "autumn") {
                // In autumn the node stays 0 and zOffset is a quarter of the data[1] gap between
                // nodes 0 and 2; for 40 against 0 that is 10.
                val leftWallDx = nav.getNode(0).position.data[1] - nav.getNode(2).position.data[1]
                zOffset = leftWallDx * 0.25f
            } else if (meditates) {
                nodeIdx = 8
            } else if (random.nextInt(2) == 0) {
                nodeIdx = 9
            } else {
                // A nextFloat value in 0..1 maps to a factor between 0.2 and 0.5.
                val leftHand = random.nextFloat() * 0.3f + 0.2f
                // The offset is that fraction of the vector from node 5 to node 9; factor 0.3 on
                // (100, 20) gives xOffset 30 and zOffset 6 from node 5.
                val walkPosition = nav.getNode(9).position.minus(nav.getNode(5).position).times(leftHand)
                xOffset = walkPosition.data[0]
                zOffset = walkPosition.data[1]
                nodeIdx = 5
            }
            nodeId = nodeIdx
            direction = 1
        }

        override fun createScript(): Script {
            // The activity runs the enclosing GrandpaWorkout as its script.
            return this@GrandpaWorkout
        }

    }

    inner class WheelCommand(private val rotations: Int) : Command() {
        override val name3: String get() = "wheel(" + this.rotations + ")"

        override fun setup() {
            // Inertia is turned on at setup, before any wheel animation starts.
            cmdTransition.inertia = SkeletonActor.InertiaMode.INERTIA
            val velocity = cmdTransition.velocity
            val zero = Point2(0.0f)
            velocity.v[0] = zero.data[0]
            velocity.v[2] = zero.data[1]
            animationTracks.playAnimation(0, "fitness/wheel/wheel_start", false)
            // abs makes negative counts loop too: -2 queues two wheel_idle clips, 0 queues none.
            for (i in 1..abs(rotations)) {
                animationTracks.playAnimation(0, "fitness/wheel/wheel_idle", false, true)
            }
            animationTracks.playAnimation(0, "fitness/wheel/wheel_finish", false, true)
        }

        override fun update2(f: Float) {
            waitForTrack(0, f)
        }
    }

    companion object {
        /**
         * Values matched in onEnterHook and PoseHelper to choose the sequence and placement.
         */
        const val MEDITATION = 2
        const val RANDOM = 1
        const val WORKOUT = 0
    }
}
