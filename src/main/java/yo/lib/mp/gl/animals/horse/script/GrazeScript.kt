/*
 * Puts the horse into a looping graze animation, first lowering its head and starting the walk
 * cycle when needed. doStart queues HeadDownScript and StartWalkScript in a SeriesScript, and
 * startAnimation runs only once that series ends uncancelled, or at once when nothing was queued.
 * The optional timer only sets timerFired, and the script finishes at the next track end after
 * that, so a graze loop is never cut short. Without a delay no timer exists and nothing in this
 * class finishes the script.
 */
package yo.lib.mp.gl.animals.horse.script

import rs.core.event.ObjectEventListener
import rs.core.time.RsTimer
import rs.lib.mp.gl.display.TrackScript
import rs.lib.mp.pixi.TrackPlayer
import rs.lib.mp.script.Script
import rs.lib.mp.script.SeriesScript
import yo.lib.mp.gl.animals.horse.HorseActor

class GrazeScript(horse: HorseActor) : HorseScript(horse) {
    private var timer: RsTimer? = null
    private var animation: TrackScript? = null
    /**
     * Set by the timer and read on each track end; nothing sets it back to false.
     */
    private var timerFired = false
    /**
     * -1 means startAnimation creates no timer; set it before the script starts.
     */
    private var timerDelay = -1L

    fun setTimerDelay(value: Long) {
        timerDelay = value
    }

    private val playerListener: TrackPlayer.Listener = object : TrackPlayer.Listener {
        override fun onTrackEnd(player: TrackPlayer) {
            if (timerFired) {
                finish()
            } else {
                // Until the timer has fired, each completed loop hands control to the horse
                // instead of finishing.
                horse.controlPoint()
            }
        }
    }

    private val timerListener: ObjectEventListener<RsTimer> = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            timerFired = true
        }
    }

    override fun doFinish() {
        timer?.stop()
        timer?.tickEvent?.removeListener(timerListener)
        timer = null

        // Detaching the listener first keeps any track end reported while cancelling from calling
        // finish or controlPoint again.
        animation?.trackListener = null
        animation?.cancel()
        animation = null
    }

    override fun doPlay(b: Boolean) {
        // Before startAnimation runs there is nothing to pause; the timer is created later and
        // then takes the current play state.
        val animation = animation ?: return
        animation.play = b
        updateTimer()
    }

    override fun doStart() {
        val sub = SeriesScript()
        // Head up: lower it, then start walking. Head down but facing 0: only start walking.
        // Otherwise graze straight away.
        if (!horse.headDown) {
            val hds = HeadDownScript(horse)
            // 4 lowers the head
            hds.mode = 4
            sub.add(hds)
            sub.add(
                StartWalkScript(
                    horse
                )
            )
        } else if (horse.facing == 0) {
            sub.add(
                StartWalkScript(
                    horse
                )
            )
        }
        if (sub.getScriptCount() != 0) {
            attachChild(sub, ::onSubScriptFinish)
        } else {
            startAnimation()
        }
    }

    private fun onSubScriptFinish(sub: Script) {
        if (sub.isCancelled) return
        startAnimation()
    }

    private fun startAnimation() {
        // Facing 1 picks graze_left, any other facing graze_right.
        val name = if (horse.facing == 1) "graze_left" else "graze_right"
        val trackStack = horse.trackStack
        if (trackStack.isDisposed) throw IllegalStateException("trackStack is already disposed")
        val track = trackStack.createTrack(name)
        var animation = TrackScript(track)
        animation.setRepeatCount(-1)
        animation.trackListener = playerListener
        animation.play = play
        animation.start()
        this.animation = animation
        if (timerDelay != -1L) {
            val timer = RsTimer(timerDelay, 1)
            timer.tickEvent.addListener(timerListener)
            this.timer = timer
            updateTimer()
        }
    }

    private fun updateTimer() {
        timer?.setRunning(play)
    }
}
