/*
 * Keeps the horse standing idle: it first walks the horse to facing 0 and, when targetMode asks
 * for it, changes the head position through HeadDownScript, then sets isIdle. With a timer delay
 * the first tick clears isIdle and finishes; without one this class never finishes the script
 * itself. Play state pauses and resumes the timer.
 */
package yo.lib.mp.gl.animals.horse.script

import rs.core.event.ObjectEventListener
import rs.core.time.RsTimer
import rs.lib.mp.script.Script
import rs.lib.mp.script.SeriesScript
import yo.lib.mp.gl.animals.horse.HorseActor

class IdleScript(horse: HorseActor) : HorseScript(horse) {
    private var timer: RsTimer? = null
    private var timerDelay = -1L

    /**
     * 0 leaves the head as it is; other values are passed on as HeadDownScript.mode.
     */
    private var targetMode = 0

    fun setTimerDelay(delay: Long) {
        timerDelay = delay
    }

    fun setTargetMode(value: Int) {
        this.targetMode = value
    }

    private fun startIdle() {
        horse.isIdle = true
        if (timerDelay != -1L) {
            val timer = RsTimer(timerDelay, 1)
            timer.tickEvent.addListener(timerListener)
            this.timer = timer
            updateTimer()
        }
    }

    private val timerListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            horse.isIdle = false
            finish()
        }
    }

    override fun doFinish() {
        timer?.stop()
        timer?.tickEvent?.removeListener(timerListener)
        timer = null
    }


    override fun doStart() {
        val sub = SeriesScript()
        val horse = horse
        if (horse.facing != 0) {
            sub.add(WalkScript(horse))
        }
        // 4 is the head-down mode of HeadDownScript
        if (targetMode != 0 && horse.headDown != (targetMode == 4)) {
            val hds = HeadDownScript(horse)
            hds.mode = targetMode
            sub.add(hds)
        }
        if (sub.getScriptCount() != 0) {
            attachChild(sub, ::onSubScriptFinish)
        } else {
            startIdle()
        }
    }

    private fun onSubScriptFinish(sub: Script) {
        if (sub.isCancelled) return
        startIdle()
    }

    override fun doPlay(b: Boolean) {
        updateTimer()
    }

    /**
     * timer is null before startIdle and after doFinish, and then this does nothing.
     */
    private fun updateTimer() {
        timer?.setRunning(play)
    }
}
