/*
 * Front-licking activity in the SIT pose with a 0.8 spawn chance. Entry queues the pose and the
 * start clip, each think step replays the loop clip, and prepare queues the end clip.
 */
package yo.nativeland.village.cat.sit

import yo.nativeland.village.RandomRepeatActivity
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.cat.Cat

class SitLickFront : RandomRepeatActivity() {
  init {
    setSpawnChance(0.8f)
  }

  val cat: Cat
    get() = arenaActor as Cat

  override fun onEnterHook() {
    addCommand(cat.getPoseCommand(AnimalPose.SIT))
    addPlayAnimation("sit/lick_front_start")
  }

  override fun onThinkStep() {
    addPlayAnimation("sit/lick_front_loop")
  }

  override fun prepare() {
    addPlayAnimation("sit/lick_front_end")
  }
}
