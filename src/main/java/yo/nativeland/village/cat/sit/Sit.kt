/*
 * Sitting activity with a 0.5 spawn chance: on entry it queues the SIT pose. Each think step plays
 * a random clip from Cat.sitIdleNames and then waits.
 */
package yo.nativeland.village.cat.sit

import kotlin.random.Random
import rs.core.random.RandomUtils
import yo.nativeland.village.RandomRepeatActivity
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.cat.Cat

class Sit : RandomRepeatActivity() {
  init {
    setSpawnChance(0.5f)
  }

  val cat: Cat
    get() = arenaActor as Cat

  override fun onEnterHook() {
    addCommand(cat.getPoseCommand(AnimalPose.SIT))
  }

  override fun onThinkStep() {
    addPlayAnimation(RandomUtils.requireRandomElement(Cat.sitIdleNames))
    // nextFloat is in [0, 1), so the wait runs from 0 to just under 5000 ms; a draw of 0.3 gives
    // 1500 ms.
    val delay = (5000 * Random.nextFloat()).toLong()
    addDelay(delay)
  }
}
