/*
 * Lying-on-back activity: on entry it queues the LIE_BACK pose, and every think step replays the
 * asking_scratch animation.
 */
package yo.nativeland.village.cat.lie

import yo.nativeland.village.RandomRepeatActivity
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.cat.Cat

class LieBack : RandomRepeatActivity() {
  override fun onThinkStep() {
    addPlayAnimation("lie/back/asking_scratch")
  }

  val cat: Cat
    get() = arenaActor as Cat

  override fun onEnterHook() {
    addCommand(cat.getPoseCommand(AnimalPose.LIE_BACK))
  }
}
