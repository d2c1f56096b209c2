package yo.nativeland.village.dog.lie

import rs.core.random.RandomUtils
import rs.core.util.NameUtil
import yo.lib.mp.gl.landscape.arena.ArenaResult
import yo.nativeland.village.RandomRepeatActivity
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.dog.Dog

/**
 * Sleep on the side, cycling through random sleep idles.
 */
class LieSleepActivity : RandomRepeatActivity() {

    init {
        setSpawnChance(0.05f)
    }

    /**
     * Returns PASS for any activity.
     */
    override fun resolveActivity(activityId: String): ArenaResult {
        return ArenaResult.PASS
    }

    /**
     * Play the sleep end animation.
     */
    override fun prepare() {
        addPlayAnimation("lie/rest/sleep/end")
    }

    /**
     * Randomly select a sleep idle.
     */
    override fun onThinkStep() {
        // Weights total 1.12, so idle_1 plays about 89% of the time, an entry from sleepIdles
        // about 9%, and idle_7 about 2%.
        RandomUtils.requireRandomWeighted(
            1f to { addPlayAnimation(sleepIdleOne) },
            0.1f to { addPlayAnimation(RandomUtils.requireRandomElement(sleepIdles)) },
            0.02f to { addPlayAnimation("lie/rest/sleep/idle_7") },
        )
    }

    /**
     * Typed accessor for the owning dog actor.
     *
     * @return Dog actor that provides lying pose access.
     */
    val dog get() = arenaActor as Dog

    /**
     * Enter the sleeping pose with its initial onset animation.
     */
    override fun doStart() {
        addCommand(dog.getPoseCommand(AnimalPose.LIE_SIDE))
        // Queued after the pose command so the onset plays once the dog is in the side pose.
        addPlayAnimation("lie/rest/sleep/start")
    }

    companion object {
        private val sleepIdleOne = "lie/rest/sleep/idle_1"
        /**
         * Built once and shared by all instances. idle_1 and idle_7 also have their own branches
         * in onThinkStep.
         */
        private val sleepIdles = NameUtil.numberedNames("lie/rest/sleep/idle_", 5, 2)
    }
}
