/*
 * Scripts a grandma's yoga routine as a chain of poses (stand, sit, lie) and exercises queued on
 * the script's command queue. On each think step it picks a neighbouring pose and decides whether
 * to switch to it. It then removes one random exercise from that pose's plan and queues a
 * transition followed by that exercise, so each exercise runs at most once per instance.
 * Transitions play the connecting animations and only then update the current pose. After five
 * queued exercises, or when no exercise is left, the queue is processed.
 */
package yo.nativeland.village.grandma

import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.log
import rs.core.random.RandomUtils
import rs.core.service.CrashReporter
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.RandomRepeatActivity

class YogaGrandma : GrandmaBase("grandma_yoga") {
    private var pose = "stand"
    private var exerciseCounter = 0
    private val exerciseCount = 5
    /**
     * Holds the exercise factories for each pose; entries are removed as they are used, so a list
     * can become empty and steer onThinkStep away from that pose.
     */
    private val posePlans = mapOf(
        "stand" to mutableListOf<() -> ArenaScript>(
            { StandPose1() }, { StandPose2() }, { StandPose3() }, { StandPose4() }
        ),
        "sit" to mutableListOf<() -> ArenaScript>(
            { SitPose1() }, { SitPose2() }
        ),
        "lie" to mutableListOf<() -> ArenaScript>(
            { LieIdlePose() }
        ),
    )

    /**
     * Picks a pose next to [pose] in [poseNames].
     */
    private fun pickNextPose(pose: String): String {
        // The end poses always step inward and the middle pose steps randomly either way, so
        // "stand" gives "sit" and "sit" gives "stand" or "lie"; the modulo never wraps because k
        // keeps the index in range.
        val index = poseNames.indexOf(pose)
        check(index != -1)
        val extra = if (Random.nextFloat() < 0.5f) 1 else -1
        val k = when (index) {
            0 -> 1
            poseNames.size - 1 -> -1
            else -> extra
        }

        return poseNames[(index + k) % poseNames.size]
    }

    /**
     * Created once on first use and returned by getController, so every caller gets the same
     * runner.
     */
    private val director: YogaRunner by lazy {
        YogaRunner()
    }

    override fun getController(): ArenaTarget
        = director

    override fun isDirectAnimation(baseAnim: String): Boolean {
        return false
    }

    /**
     * yoga/end is queued after a transition back to stand, so whatever pose the routine ended in
     * is unwound first.
     */
    override fun prepare() {
        addScript(PoseTransition("stand"))
        addPlayAnimation("yoga/end")
    }

    override fun onAiRefresh() {
        grandma.showActor("yoga")
    }

    override fun onThinkStep() {
        // An extra yoga/idle is offered only while standing, with a 20% chance per step.
        if (pose == "stand" && Random.nextFloat() < 0.2f) {
            addScript(YogaIdlePose())
        }

        val poseToTurnTo = pickNextPose(pose)
        log("pose=$pose, nextPose=$poseToTurnTo, pose.size=${posePlans.getValue(pose).size}, nextPose.size=${posePlans.getValue(poseToTurnTo).size}")
        // Switches pose when the current plan is empty, or with a 50% chance when the neighbour
        // still has exercises; && binds tighter than ||.
        val poseToEnter = if (posePlans.getValue(pose).isEmpty() || posePlans.getValue(poseToTurnTo).isNotEmpty() && Random.nextFloat() < 0.5f) {
            poseToTurnTo
        } else pose
        val list = posePlans.getValue(poseToEnter)

        val index = RandomUtils.randomIndexOf(list)
        // Both the current and the neighbouring plan can be exhausted; the counter is then
        // reported and the queue processed without queuing anything.
        if (list.isEmpty()) {
            // no exercises left for the chosen pose
            CrashReporter.also {
                it.setInt("exerciseCounter", exerciseCounter)
                it.recordMessage("No exercises to run")
            }

            commandQueue.processQueue()
            return
        }

        // Prepare commands
        val activity = list.removeAt(index)()
        addScript(PoseTransition(poseToEnter))
        addScript(activity)

        // Counts exercises queued, not finished; queuing the fifth one triggers processing.
        if (++exerciseCounter >= exerciseCount) {
            // The critical condition to get off
            commandQueue.processQueue()
        }
    }

    override val speed: Float = 0.1f

    override fun onEnterHook() {
        addPlayAnimation("yoga/start")
    }

    override fun canMove(): Boolean {
        // Movement needs no precipitation and the "winter" moment key at the same time.
        return !weatherModel.hasPrecipitation() && momentKey == "winter"
    }

    companion object {
        private val poseNames: Array<String> = arrayOf("stand", "sit", "lie")

    }

    // ----- helper methods ------------
    private fun animPathFor(poseKey: String, index: Int, anim: String) = "yoga/$poseKey/pose_$index/$anim"

    private open inner class YogaIdlePose : ArenaScript("idle") {
        override fun onEnterHook() {
            addPlayAnimation("yoga/idle")
            commandQueue.processQueue()
        }
    }


    /**
     * Moves from the current pose to [nextPose].
     */
    private open inner class PoseTransition(private val nextPose: String) : ArenaScript("idle") {
        override fun onEnterHook() {
            if (pose == nextPose) {
                // already there
                finish()
                return
            }

            // Stand and lie always connect through sit: stand to lie plays sit/start then
            // lie/start, and lie to stand plays lie/end then sit/end.
            if (pose == "stand") {
                if (nextPose == "sit" || nextPose == "lie") {
                    addPlayAnimation("yoga/sit/start")
                }
                if (nextPose == "lie") {
                    addPlayAnimation("yoga/lie/start")
                }
            } else if (pose == "sit") {
                if (nextPose == "stand") {
                    addPlayAnimation("yoga/sit/end")
                } else if (nextPose == "lie") {
                    addPlayAnimation("yoga/lie/start")
                }
            } else if (pose == "lie") {
                if (nextPose == "stand" || nextPose == "sit") {
                    addPlayAnimation("yoga/lie/end")
                }
                if (nextPose == "stand") {
                    addPlayAnimation("yoga/sit/end")
                }
            }
            // The pose changes only when this callback runs after the queued animations, so pose
            // keeps its old value until then.
            enqueueCallback { pose = nextPose }
            commandQueue.processQueue()
        }
    }

    private inner class StandPose1: PoseBase("stand", 1) {
        override fun prepare() {
            playPhase("end")
        }

        override fun onThinkStep() {
            // Each repeat plays an idle variant chosen from a random angle index.
            playPhase("idle_${AngleUtil.toIndex(AngleUtil.nextRandom())}")
        }

        override fun onEnterHook() {
            playPhase("start")
        }

        init {
            setSpawnChance(0.2f)
            setMinRepeats(2)
        }
    }

    private inner class StandPose2: SimplePose("stand", 2) {
        init {
            setSpawnChance(0.8f)
            setMinRepeats(2)
        }
    }

    private inner class StandPose3: SimplePose("stand", 3) {
        init {
            setSpawnChance(0.9f)
            setMinRepeats(1)
        }
    }

    private inner class StandPose4: SimplePose("stand", 4) {
        init {
            setSpawnChance(0.9f)
            setMinRepeats(1)
        }
    }

    private inner class SitPose1: SimplePose("sit", 1) {
        init {
            setSpawnChance(0.7f)
            setMinRepeats(1)
        }
    }

    private inner class SitPose2: PoseBase("sit", 2) {
        override fun prepare() {
            playPhase("end")
        }

        override fun onThinkStep() {
            playPhase("idle")
            // Half of the repeats also play the fatality start, idle and end phases, in that
            // order.
            if (Random.nextFloat() < 0.5f) {
                playPhase("fatality/start")
                playPhase("fatality/idle")
                playPhase("fatality/end")
            }
        }

        override fun onEnterHook() {
            playPhase("start")
        }

        init {
            setSpawnChance(0.5f)
            setMinRepeats(1)
        }
    }

    private open inner class LieIdlePose: RandomRepeatActivity() {
        override fun onThinkStep() {
            addPlayAnimation("yoga/lie/idle")
        }

        override fun onEnterHook() {
            setSpawnChance(0.5f)
            setMinRepeats(2)
        }
    }

    /**
     * Builds animation paths as yoga/<poseKey>/pose_<index>/<phase>; e.g. the idle phase of
     * StandPose2 is yoga/stand/pose_2/idle.
     */
    private abstract inner class PoseBase(private val poseKey: String, private val index: Int): RandomRepeatActivity() {
        protected fun playPhase(phase: String) {
            addPlayAnimation(animPathFor(poseKey, index, phase))
        }
    }

    /**
     * Pose that plays its start, idle and end phases.
     */
    private abstract inner class SimplePose(poseKey: String, index: Int): PoseBase(poseKey, index) {
        override fun prepare() {
            playPhase("end")
        }

        override fun onThinkStep() {
            playPhase("idle")
        }

        override fun onEnterHook() {
            playPhase("start")
        }
    }

    private inner class YogaRunner(): BaseVillageActivity() {
        /**
         * The runner's script is the outer YogaGrandma itself, so this runner is what drives the
         * routine above.
         */
        override fun createScript(): Script = this@YogaGrandma

        init {
            priority = 52
            enabled = true
        }
    }
}
