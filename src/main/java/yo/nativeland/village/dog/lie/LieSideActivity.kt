package yo.nativeland.village.dog.lie

import kotlin.random.Random
import rs.core.random.RandomUtils
import rs.core.util.NameUtil
import yo.lib.mp.gl.landscape.arena.ArenaResult
import yo.nativeland.village.RandomRepeatActivity
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.dog.Dog

/**
 * Allow a dog to rest on its side with idle motions and occasional sleep.
 */
class LieSideActivity : RandomRepeatActivity() {

    init {
        setSpawnChance(0.2f)
    }

    /**
     * Returns PASS for any activity.
     */
    override fun resolveActivity(activityId: String): ArenaResult {
        return ArenaResult.PASS
    }

    /**
     * Occasionally transition to sleep; otherwise pick a random rest idle.
     */
    override fun onThinkStep() {
        // With spawnChance at 0.2 this is a 0.1 threshold, so about one think step in ten switches
        // to sleep and the rest play a rest idle.
        if (Random.nextFloat() < getSpawnChance() * 0.5) {
            // The sleep script queues its own LIE_SIDE pose command and onset animation.
            addScript(LieSleepActivity())
        } else {
            val idle = RandomUtils.requireRandomElement(idleNames)
            addPlayAnimation(idle)
        }
    }

    /**
     * Typed accessor for the owning dog actor.
     *
     * @return Dog actor that provides lying pose access.
     */
    val dog get() = arenaActor as Dog

    /**
     * Enter the side-lying pose.
     */
    override fun doStart() {
        addCommand(dog.getPoseCommand(AnimalPose.LIE_SIDE))
    }

    companion object {
        /**
         * Built once in the companion and shared by every instance.
         */
        private val idleNames = NameUtil.numberedNames("lie/rest/idle_", 4, 1)
    }
}
