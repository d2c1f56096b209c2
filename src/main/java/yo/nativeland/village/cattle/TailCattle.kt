/*
 * Tail activity that stays alive between steps. Each think step plays a random clip from
 * animTracksTail on track 2, and it finishes as soon as the cattle's own script is walking.
 */
package yo.nativeland.village.cattle

import rs.core.random.RandomUtils
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand

class TailCattle : CattleBase("tail_cattle") {
  init {
    setAutoFinish(false)
  }

  lateinit var animTracksTail: Array<String>

  override fun onThinkStep() {
    if (isMoving) {
      finish()
      return
    }
    addCommand(
      PlayAnimationCommand(
        2,
        RandomUtils.requireRandomElement(animTracksTail))
    )
  }
}
