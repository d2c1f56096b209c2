/*
 * Plays clock chimes and named effects for the landscape's time. While the time model is live and
 * chimes are enabled, a one-second timer polls local time in whole minutes. A step of exactly one
 * minute onto :00 starts an HourlyChimeScript, a step onto :30 plays the half-hour chime, and a
 * step onto :15 or :45 plays the quarter chime. Time changes and setEnabled both re-check whether
 * that timer runs. Every sound goes through one sound pool, with the path prefixed by core/ and
 * scaled by the controller volume.
 */
package yo.nativeland.shared.town.sound

import rs.core.event.ObjectEventListener
import rs.core.time.Moment
import rs.core.time.RsTimer
import rs.core.time.TimeController
import rs.core.time.TimeUtil
import rs.lib.mp.sound.SoundManager
import rs.lib.mp.sound.SoundPoolFactory
import yo.lib.mp.gl.landscape.context.LandscapeContext

class ChimeController(
    soundManager: SoundManager,
    context: LandscapeContext
) {
    val ticker: TimeController = context.renderer.ticker
    private var chimeScript: HourlyChimeScript? = null
    private var enabled = false
    private val timeModel: Moment = context.time
    private var volume = 1.0f
    private val audioPlayer = SoundPoolFactory.create(soundManager)
    /**
     * -1 means no minute has been seen yet, so the first check only records the minute and never
     * chimes.
     */
    private var lastMinute = -1L
    private val secondTimer = RsTimer(1000)

    private val updateListener = ObjectEventListener<Any?> { e ->
        updatePlayback()
    }


    private val minuteListener = ObjectEventListener<Any?> { e ->
        checkMinute()
    }

    init {
        timeModel.changeEvent.addListener(updateListener)
        updatePlayback()
    }

    fun playCuckoo() {
        playSound("cuckoo_chime")
    }

    fun playHourChime(hour: Int) {
        // Only one hourly script plays at a time, so a new hour cancels the previous one.
        chimeScript?.cancel()
        val script = HourlyChimeScript(this)
        chimeScript = script
        val hours = hour % 12
        // This gives a twelve-hour count: hours 0 and 12 both give 12 strikes, and hour 15 gives
        // 3.
        script.hoursToChime = if (hours == 0) 12 else hours
        script.melodyName = null
        // At 12 and 20 the script opens with the melody and waits 2000 ms before the strikes
        // begin.
        if (hour == 12 || hour == 20) {
            script.melodyName = "chimes_melody"
            script.melodyDelay = 2000.0f
        }
        script.start()
        script.play = enabled
    }

    fun setEnabled(isOn: Boolean) {
        if (enabled == isOn) return
        enabled = isOn
        updatePlayback()
        audioPlayer.setPaused(!isOn)
        chimeScript?.play = enabled
    }


    private fun playQuarterHourChime() {
        playSound("chimes_quarter_hour")
    }

    private fun playHalfHourChime() {
        playSound("chimes_half_hour")
    }

    private fun checkMinute() {
        val minute = timeModel.localTimeMs / TimeUtil.MINUTE
        if (lastMinute != minute) {
            // chime only when exactly one minute has passed since the previous check
            if (lastMinute != -1L) {
                val delta = minute - lastMinute
                // Larger jumps, such as time being moved, pass without a chime.
                if (delta == 1L) {
                    val minute60 = (minute % 60).toInt()
                    // Example: minute 1470 gives minute60 30 and hour24 0 (1470 / 60 = 24.5, and
                    // 24.5 % 24 = 0.5).
                    val hour24 = (minute / 60.0f % 24).toInt()
                    if ((minute60 % 60) == 0) {
                        playHourChime(hour24)
                    } else if (minute60 == 30) {
                        playHalfHourChime()
                    } else if (minute60 == 15 || minute60 == 45) {
                        playQuarterHourChime()
                    }
                }
            }
            lastMinute = minute
        }
    }

    private fun updatePlayback() {
        val needsTimer = timeModel.isLive && this@ChimeController.enabled
        // Returns early when the timer is already in the wanted state, so minuteListener is never
        // added twice.
        if (secondTimer.isRunning == needsTimer) return
        secondTimer.isRunning = needsTimer
        if (needsTimer) {
            secondTimer.tickEvent.addListener(minuteListener)
            // Checks at once so that lastMinute is current before the first tick.
            checkMinute()
        } else {
            secondTimer.tickEvent.removeListener(minuteListener)
        }
    }

    fun dispose() {
        chimeScript?.cancel()
        chimeScript = null
        audioPlayer.dispose()

        if (secondTimer.isRunning) {
            secondTimer.tickEvent.removeListener(minuteListener)
            secondTimer.isRunning = false
        }
        timeModel.changeEvent.removeListener(updateListener)
    }

    fun setVolume(value: Float) {
        this.volume = value
    }

    fun playSound(name: String, volume: Float = 1f) {
        val effectVolume = volume * 1.0f * this.volume
        audioPlayer.play("core/$name", effectVolume, 0f, 0)
    }

}
