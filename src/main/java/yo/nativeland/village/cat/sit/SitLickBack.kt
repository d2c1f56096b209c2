/*
 * Back-licking activity for a sitting cat with a 0.8 spawn chance. The cat may end it standing
 * instead of sitting.
 */
package yo.nativeland.village.cat.sit

import kotlin.random.Random
import yo.nativeland.village.RandomRepeatActivity
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.cat.Cat

class SitLickBack : RandomRepeatActivity() {
  val cat: Cat
    get() = arenaActor as Cat


  /**
   * Start, loop and end clips are split across onEnterHook, onThinkStep and prepare.
   */
  override fun onEnterHook() {
    addCommand(cat.getPoseCommand(AnimalPose.SIT))
    addPlayAnimation("sit/lick_back_start")
  }

  override fun onThinkStep() {
    addPlayAnimation("sit/lick_back_loop")
  }

  init {
    setSpawnChance(0.8f)
  }

  /**
   * Picks the ending with even odds: either the fall clip, which leaves the cat standing, or the
   * normal end clip, which keeps it sitting.
   */
  override fun prepare() {
    if (Random.nextFloat() < 0.5f) {
      addPlayAnimation("sit/lick_back_fall")
      // The callback is queued behind the fall clip, so the pose becomes STAND only after the fall
      // has been queued to play.
      enqueueCallback { cat.pose = AnimalPose.STAND }
    } else {
      addPlayAnimation("sit/lick_back_end")
    }
  }
}
