/*
 * Lying rest activity: on entry it queues the cat's switch to the LIE pose. Each think step then
 * plays an idle animation picked at random from Cat.restIdleNames.
 */
package yo.nativeland.village.cat.lie

import rs.core.random.RandomUtils
import yo.nativeland.village.RandomRepeatActivity
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.cat.Cat

class Lie : RandomRepeatActivity() {
  init {
    setSpawnChance(0.8f)
  }

  val cat: Cat
    get() = arenaActor as Cat

  override fun onEnterHook() {
    addCommand(cat.getPoseCommand(AnimalPose.LIE))
  }

  override fun onThinkStep() {
    addPlayAnimation(RandomUtils.requireRandomElement(Cat.restIdleNames))
  }
}
