/*
 * Abstract base for cattle actors that drives two side activities: a head activity on animation
 * track 1 and a tail activity. onEnter restarts the head activity and replaces the tail activity
 * with a fresh TailCattle fed from trackNames2. doAdded hands both activities the actor's ticker,
 * and dispose cancels both.
 */
package yo.nativeland.village.cattle

import kotlin.random.Random
import yo.lib.mp.gl.landscape.arena.ArenaLandscape
import yo.nativeland.village.animal.VillageAnimal

abstract class Cattle(arena: ArenaLandscape) : VillageAnimal(arena) {
  var isHeadLowered: Boolean = false
    private set
  private var tailActivity: TailCattle? = null
  val headActivity = HeadCattle().also { it.actor = this }

  fun setHeadLowered(v: Boolean) {
    // The clip plays only on a real change, so repeating a call with the same value does nothing.
    if (isHeadLowered == v) return
    isHeadLowered = v
    playAnimation(1, if (v) "graze/tracks/head/start" else "graze/tracks/head/end")
  }

  val isNotWinter: Boolean
    get() = context.momentEvent.getSeasonId() != "winter"

  val isActive: Boolean
    get() = landscapeContext.isNight()

  /**
   * Ties a new tail activity to this actor and its ticker; null just drops the reference.
   */
  fun setTailActivity(a: TailCattle?) {
    if (tailActivity != a) {
      tailActivity = a
      a?.actor = this
      a?.ticker = ticker
    }
  }

  override fun onEnter() {
    super.onEnter()
    headActivity.cancel()
    headActivity.start()
    tailActivity?.cancel()
    val tail = TailCattle()
    tail.animTracksTail = trackNames2
    setTailActivity(tail)
    tailActivity?.start()
  }

  abstract val trackNames2: Array<String>

  override fun dispose() {
    tailActivity?.cancel()
    setTailActivity(null)
    headActivity.cancel()
    super.dispose()
  }

  override fun doAdded() {
    super.doAdded()
    // Activities created before the actor was added get the ticker here.
    headActivity.ticker = ticker
    tailActivity?.ticker = ticker
  }

  companion object {
    /** A new random idle delay on each read, as [randomDelay]. */
    val IDLE_DELAY: Long
      get() = randomDelay

    /**
     * LongRange.random includes both ends, so the value runs from 0 to 60000 ms.
     */
    val randomDelay: Long
      get() = (0L..60000L).random(Random)
  }
}
