/*
 * Lying activity that queues the LIE pose on entry. Each think step makes a weighted random pick,
 * 0.5 against 0.2, between starting a Lie or a LieBack child script.
 */
package yo.nativeland.village.cat.lie

import rs.core.random.RandomUtils
import yo.nativeland.village.RandomRepeatActivity
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.cat.Cat

class LieRandom : RandomRepeatActivity() {
  init {
    setSpawnChance(0.8f)
  }

  val cat: Cat
    get() = arenaActor as Cat

  override fun onEnterHook() {
    addCommand(cat.getPoseCommand(AnimalPose.LIE))
  }

  override fun onThinkStep() {
    RandomUtils.runRandomWeighted(0.5f to { addScript(Lie()) }, 0.2f to { addScript(LieBack()) })
  }
}
