/*
 * Schedules random frog croaks through the sound context's timer queue while conditions allow.
 * update derives a delay bound from the season, latitude at night, precipitation and temperature.
 * When that bound changes, it replaces the pending TimedAction, and each fired action plays its
 * croak and queues the next. A NaN bound stops the chain.
 */
package yo.lib.sound

import kotlin.random.Random
import rs.core.random.RandomUtils
import rs.core.time.TimedAction
import rs.core.util.StringUtil
import rs.core.MathUtil
import yo.lib.mp.gl.sound.BaseSoundController
import yo.lib.mp.gl.sound.SoundContext

class FrogMultiSoundController(c: SoundContext) : BaseSoundController(c) {
    private var pendingEvent: TimedAction? = null

    // Upper bound of the random delay between sounds in seconds, NaN when silent
    private var delayFactor = Float.NaN

    private fun scheduleSound() {
        // The chance of a stretched bound is 3% here, so with a factor of 10 most gaps fall below
        // 10 s and a few below 40 s.
        val delay = (if (Random.nextFloat() < 0.03) {
            4 * delayFactor * 1000
        } else delayFactor * 1000) * Random.nextFloat()
	    // The croak is chosen when the action is created and captured by it, not when it fires.
	    val soundName = "frog-" + StringUtil.toText(RandomUtils.randomInt(1, 12))
	    val pendingEvent = object : TimedAction(delay.toLong()) {
		    override fun run(isCancelled: Boolean) {
			    this@FrogMultiSoundController.pendingEvent = null
			    if (isCancelled) return
			    startSound(soundName)
			    scheduleSound()
		    }
	    }
	    checkNotNull(soundContext.timerQueue).addEvent(pendingEvent)
	    this.pendingEvent = pendingEvent
    }

    private fun startSound(soundName: String) {
        val path = "core/" + soundName
	    pool.play(path, 0.2f + 0.8f * Random.nextFloat(), RandomUtils.randomFloat(-1f, 1f), 0)
    }

    fun update() {
	    val soundContext = soundContext
	    val isWinter = soundContext.isWinter
	    var delayFactor = Float.NaN
        if (!isWinter) {
            delayFactor = 10f
	        val latitude = soundContext.latitude
            // Latitude only scales the bound at night and when known. Negative values and values
            // below 1 are interpolated; values of 1 or more leave it at 10.
            if (!latitude.isNaN() && !soundContext.isDay) {
                if (latitude < 0) {
                    delayFactor *= MathUtil.interpolate(latitude.toFloat(), -1f, 0f, 1f, 0.1f)
                } else if (latitude < 1) {
                    delayFactor *= MathUtil.interpolate(latitude.toFloat(), 0f, 1f, 0.1f, 1f)
                }
            }

	        val precipitationType: String? = soundContext.precipitationType
            if (precipitationType != null) {
                // Light precipitation doubles the bound, so croaks come less often; any other
                // non-null type silences the frogs.
                if (precipitationType == "light") {
                    delayFactor *= 2f
                } else {
                    delayFactor = Float.NaN
                }
            }

            if (soundContext.temperature < 0) {
                delayFactor = Float.NaN
            }
        }

        // Under IEEE comparison NaN never equals NaN, so a silent-to-silent call passes on. It
        // then finds no factor to schedule with and changes nothing.
        if (this.delayFactor == delayFactor) {
            return
        }

        this.delayFactor = delayFactor

        if (pendingEvent != null) {
            checkNotNull(this.soundContext.timerQueue).removeEvent(pendingEvent!!)
        }

        if (!delayFactor.isNaN()) {
            scheduleSound()
        }
    }
}
