package yo.nativeland.village.dog.sit

import kotlin.random.Random
import rs.core.random.RandomUtils
import yo.nativeland.village.RandomRepeatActivity
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.dog.Dog
import yo.nativeland.village.dog.DogBase

/**
 * Perform seated idles with occasional extra sit actions.
 */
class SitActivity : RandomRepeatActivity() {

    init {
        setSpawnChance(0.5f)
    }

    /**
     * Add weighted idle options while the dog is seated.
     */
    override fun onThinkStep() {
        // Weights total 1.1, so a sit sound plays about 64% of the time, ear scratching about 27%,
        // and extra random commands about 9%.
        RandomUtils.requireRandomWeighted(
            0.7f to {
                addPlayAnimation(RandomUtils.requireRandomElement(Dog.sitIdleAnims))
            },
            0.3f to {
                addPlayAnimation("sit/scratching_behind_the_ear")
            },
            0.1f to {
                // The upper bound is exclusive, so one or two commands are added.
                repeat(Random.nextInt(1, 3)) {
                    // Throws ClassCastException if the dog's script is not a DogBase.
                    val dogManager = dog.script as DogBase
                    addCommand(dogManager.HowlCommand())
                }
            },
        )
    }

    /**
     * Typed accessor for the owning dog actor.
     *
     * @return Dog actor that provides sitting pose access.
     */
    val dog get() = arenaActor as Dog

    /**
     * Enter the sitting pose.
     */
    override fun doStart() {
        addCommand(dog.getPoseCommand(AnimalPose.SIT))
    }
}
