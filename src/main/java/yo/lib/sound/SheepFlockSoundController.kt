/*
 * Plays a faint, distant flock sound at a fixed, caller-set pan. Each play comes up to two minutes
 * after the last. update starts the chain of TimedActions when latitude becomes non-negative and
 * cancels it when latitude drops below zero.
 */
package yo.lib.sound

import kotlin.random.Random
import rs.core.time.TimedAction
import yo.lib.mp.gl.sound.BaseSoundController
import yo.lib.mp.gl.sound.SoundContext

class SheepFlockSoundController(c: SoundContext) : BaseSoundController(c) {
    private var pendingEvent: TimedAction? = null
    var pan = 0.0f
    private var isRunning = false
    private var volumeFactor = 1.0f

    private fun scheduleSound() {
	    // DT is 120000 ms, so each gap is uniform between 0 and two minutes.
	    val delay: Long = (DT * Random.nextFloat()).toLong()
	    val pendingEvent = object : TimedAction(delay) {
			override fun run(isCancelled: Boolean) {
				this@SheepFlockSoundController.pendingEvent = null
				if (isCancelled) return;
				startSound("goat_far")
				scheduleSound()
			}
	    }
	    this.pendingEvent = pendingEvent
        checkNotNull(soundContext.timerQueue).addEvent(pendingEvent)
    }

    private fun startSound(name: String) {
	    val path = "core/" + name
	    // Volume lies between 0.01 and 0.11, times volumeFactor, keeping the flock in the
	    // background.
	    pool.play(path, volumeFactor * (0.01f + 0.1f * Random.nextFloat()), pan, 0)
    }

    fun update() {
	    // A NaN latitude compares false here, so an unknown latitude stops the flock.
	    val isRunning = soundContext.latitude >= 0;
        if (this.isRunning != isRunning) {
            if (pendingEvent != null) {
                checkNotNull(soundContext.timerQueue).removeEvent(pendingEvent!!)
            }
            this.isRunning = isRunning
            if (isRunning) {
                scheduleSound()
            }
        }
    }

    companion object {
        private val DT: Long = 120000
    }
}
