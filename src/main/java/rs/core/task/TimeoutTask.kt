/*
 * Runs a child task under a time limit. doStart subscribes to the child's error, finish and
 * progress signals, starts the child if it is idle and starts the timer; whichever comes first,
 * the child's finish or the timer tick, ends this task. doFinish stops the timer, removes the
 * listeners and cancels the child only when this task itself was cancelled.
 */
package rs.core.task

import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.time.RsTimer

class TimeoutTask(timeoutMillis: Long, val childTask: Task2) : Task2() {


    private val progressListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(o: TaskEvent) {
            val event = o as Event
            onProgress(event)
        }

        // Mirrors the child's own units rather than values from the event.
        private fun onProgress(value: Event) {
            progress(childTask.units, childTask.totalUnits)
        }
    }

    inner class ErrorListener : ObjectEventListener<TaskEvent> {
        override fun onEvent(o: TaskEvent) {
            onErrorEvent(o)
        }

        private fun onErrorEvent(value: TaskEvent) {
            retranslateOnError(value)
        }
    }

    inner class FinishListener : ObjectEventListener<TaskEvent> {
        override fun onEvent(o: TaskEvent) {
            onFinishEvent(o)
        }

        private fun onFinishEvent(value: TaskEvent) {
            // A cancelled child leaves this task running until the timer ends it.
            if (childTask.isCancelled) return
            val error = childTask.error
            if (error != null) {
                // With keepError the task ends as done although the child failed.
                if (keepError) {
                    done()
                    return
                }
                errorFinish(error)
                return
            }
            done()
        }
    }

    @JvmField
    var timedOut = false
    @JvmField
    var finishIfChildIdle = false
    var keepError = false
    @JvmField
    var stateSignal = FunctionSignal<Any?>()
    private val timer: RsTimer
    private val timerListener: TimerListener
    private val errorListener = ErrorListener()
    private val finishListener = FinishListener()

    init {
        timerListener = TimerListener()
        timer = RsTimer(timeoutMillis, 1)
        timer.tickEvent.addListener(timerListener)
    }

    override fun doFinish(event: TaskEvent) {
        timer.stop()
        timer.tickEvent.removeListener(timerListener)
        childTask.onErrorSignal.removeListener(errorListener)
        childTask.onFinishSignal.removeListener(finishListener)
        childTask.onProgressSignal.removeListener(progressListener)
        if (isCancelled && !childTask.isFinished) {
            childTask.cancel()
        }
    }

    override fun doStart() {
        // With finishIfChildIdle, an idle child is not started and this task succeeds at once
        // without starting the timer.
        if (finishIfChildIdle && !childTask.isRunning) {
            done()
            return
        }
        childTask.onErrorSignal.addListener(errorListener)
        childTask.onFinishSignal.addListener(finishListener)
        childTask.onProgressSignal.addListener(progressListener)
        if (!childTask.isRunning) {
            childTask.start()
        }
        timer.start()
    }

    inner class TimerListener : ObjectEventListener<RsTimer> {
        override fun onEvent(o: RsTimer) {
            onTimer(o)
        }

        private fun onTimer(value: RsTimer) {
            // Clearing error and errorEvent makes a timeout end as done, with timedOut true for
            // stateSignal listeners to read.
            error = null
            errorEvent = null
            timedOut = true
            stateSignal.fire(null)
            done()
        }
    }
}
