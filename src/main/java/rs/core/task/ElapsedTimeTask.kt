/*
 * Acts as a progressable task that finishes when a timer built from millis ticks. doStart stamps
 * the start time and starts the timer; the tick listener writes the measured elapsed time into the
 * label and calls done(), and doFinish stops the timer and detaches the listener.
 */
package rs.core.task

import rs.core.App
import rs.core.event.ObjectEventListener
import rs.core.time.RsTimer

class ElapsedTimeTask(val millis: Long) : Task2() {
    private var startMillis: Long = 0
    private val timer: RsTimer
    private val timerListener: ElapsedTimeListener

    init {
        timerListener = ElapsedTimeListener()
        timer = RsTimer(millis, 1)
        timer.tickEvent.addListener(timerListener)
        isProgressable = true
    }

    override fun doFinish(event: TaskEvent) {
        timer.stop()
        timer.tickEvent.removeListener(timerListener)
    }

    override fun doStart() {
        startMillis = App.currentTimeMillis()
        timer.start()
    }

    override fun toString(): String {
        return super.toString() + ", millis=" + millis
    }

    inner class ElapsedTimeListener : ObjectEventListener<RsTimer> {
        override fun onEvent(o: RsTimer) {
            onTimer(o)
        }

        private fun onTimer(value: RsTimer) {
            // Elapsed time is measured from doStart's timestamp, e.g. a start at 1000 and a tick
            // at 1510 gives time=510/500.
            val elapsed = App.currentTimeMillis() - startMillis
            label = "debug, time=$elapsed/$millis"
            done()
        }
    }
}
