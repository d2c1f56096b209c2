/*
 * Plays duck calls at random intervals, pans and volumes while the season, rain and temperature
 * allow. update turns those inputs into a delay bound in seconds. When the bound changes, it
 * removes the queued TimedAction and, unless the bound is NaN, starts a chain in which each fired
 * action plays one call and queues the next. The owner sets rainIntensity and tem before calling
 * update.
 */
package yo.lib.sound

import kotlin.random.Random
import rs.core.random.RandomUtils
import rs.core.time.TimedAction
import rs.core.util.StringUtil
import yo.lib.mp.gl.sound.BaseSoundController
import yo.lib.mp.gl.sound.SoundContext

class DuckMultiSoundController(c: SoundContext) : BaseSoundController(c) {
    private var pendingEvent: TimedAction? = null

    // Upper bound of the random delay between sounds in seconds, NaN when silent
    private var delayFactor = Float.NaN

    var tem = 0f
    var sunElevation = 0f
    var windSpeed = 0f

    var isSunRising = false

    var rainIntensity: String? = null

    var seasonId: String? = null

    private fun scheduleSound() {
        // The delay is uniform below the bound. One time in a hundred the bound is four times
        // larger, so a factor of 10 gives up to 10000 ms, or rarely up to 40000 ms.
        val delay = (if (Random.nextFloat() < 0.01) {
	        4 * delayFactor * 1000
        } else 1000 * delayFactor) * Random.nextFloat()
	    val pendingEvent = object : TimedAction(delay.toLong()) {
		    override fun run(isCancelled: Boolean) {
			    // The field is cleared before the cancel check, so a later update does not try to
			    // remove an action that has already fired.
			    this@DuckMultiSoundController.pendingEvent = null
			    if (isCancelled) return
			    val index = RandomUtils.randomInt(1, 8)
			    startSound(index)
			    scheduleSound()
		    }
	    }
	    checkNotNull(soundContext.timerQueue).addEvent(pendingEvent)
	    this.pendingEvent = pendingEvent
    }

    private fun startSound(index: Int) {
        val soundName = "duck-" + StringUtil.toText(index)
        val path = "core/" + soundName

        var variant = 0
        // Only indices 4 to 7 pick a random variant; every other index plays variant 0.
        if (index in 4..7) {
            variant = RandomUtils.randomInt(1, 5) - 1
        }

        val pan = RandomUtils.randomFloat(-1f, 1f)

	    val volume = 0.2f + 0.8f * Random.nextFloat()
	    pool.play(path, volume, pan, variant)
    }

    fun update() {
        val isWinter = soundContext.isWinter

        // Winter, rain other than "light", and a negative tem each leave the factor NaN, which
        // means silence. Light rain raises the bound from 10 to 20 seconds.
        var delayFactor = Float.NaN
        if (!isWinter) {
            delayFactor = 10f
            if (rainIntensity != null) {
                delayFactor = if (rainIntensity == "light") 20f else Float.NaN
            }
            if (tem < 0) {
                delayFactor = Float.NaN
            }
        }

        if (this.delayFactor == delayFactor) {
            return
        }

        this.delayFactor = delayFactor

        if (pendingEvent != null) {
            checkNotNull(soundContext.timerQueue).removeEvent(pendingEvent!!)
        }

        if (!delayFactor.isNaN()) {
            scheduleSound()
        }
    }
}
