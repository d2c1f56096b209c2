package yo.nativeland.village.dog.lie

import rs.core.random.RandomUtils
import yo.lib.mp.gl.landscape.arena.ArenaResult
import yo.nativeland.village.RandomRepeatActivity
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.dog.Dog

/**
 * Lets a dog lie on its paws, playing random idle animations.
 */
class LieOnPawsActivity : RandomRepeatActivity() {

    /**
     * Higher than the 0.2 used for side lying and the 0.05 used for sleep in the sibling
     * activities.
     */
    init {
        setSpawnChance(0.8f)
    }

    /**
     * Returns PASS for any activity.
     */
    override fun resolveActivity(activityId: String): ArenaResult {
        return ArenaResult.PASS
    }

    /**
     * Pick a random paw-crossed idle and play it.
     */
    override fun onThinkStep() {
        // A new idle is drawn on every think step, so the same idle can play twice in a row.
        val animationId = RandomUtils.requireRandomElement(Dog.lieIdleAnims)
        addPlayAnimation(animationId)
    }

    /**
     * Typed accessor for the owning dog actor.
     *
     * @return Dog actor that provides lying pose access.
     */
    val dog get() = arenaActor as Dog

    /**
     * Enter the paw-crossed lying pose.
     */
    override fun doStart() {
        // Queued at start so the idles added by later think steps play in the paw-crossed pose.
        addCommand(dog.getPoseCommand(AnimalPose.LIE_ON_PAWS))
    }
}
