/*
 * Runs TimedAction callbacks in order of due time on a single RsTimer. addEvent keeps events
 * sorted by ms, scheduleNext aims the timer at the head's remaining delay, and tick runs and drops
 * the head before rescheduling. Time spent paused is added to startOffset, so due times use a
 * clock that stops during pauses. updateTimerState starts the timer only while playing with events
 * queued.
 */
package rs.core.time

import rs.core.App
import rs.core.severe

class TimerQueue {
    private var playing = false
    private var events = arrayListOf<TimedAction>()
    private var startOffset: Long = 0
    private val interval = 1000L
    private val rsTimer = RsTimer(interval)
    private var lastPauseTime = -1L

    init {
        // Construction counts as the start of a pause, because playing begins false. Time before
        // the first setPlaying(true) is therefore also added to startOffset.
        lastPauseTime = App.currentTimeMs()
    }

    fun refresh() {
        if (rsTimer.isRunning) {
            if (events.size != 0) {
                if (playing) {
                    scheduleNext()
                }
            }
        }
        updateTimerState()
    }

    fun reset() {
        clearEvents()
        setPlaying(false)
    }

    fun addEvent(event: TimedAction): TimedAction {
        // The loop stops only at a strictly later event, so events with equal ms run in insertion
        // order. Only a new head needs the timer rescheduled.
        event.ms = (App.currentTimeMs() - startOffset) + event.delay
        var index = 0
        for (queuedEvent in events) {
            if (event.ms < queuedEvent.ms) break
            index++
        }
        events.add(index, event)
        updateTimerState()
        if (index == 0) scheduleNext()
        return event
    }

    fun removeEvent(event: TimedAction) {
        val index = events.indexOf(event)
        if (index == -1) {
            severe("TimerQueue.removeEvent(), event not found")
            return
        }
        events.removeAt(index)
        // Removed and cleared events are run with true, while tick runs due events with false.
        event.run(true)
        updateTimerState()
        if (index == 0) scheduleNext()
    }

    fun clearEvents() {
        for (event in events) event.run(true)
        events = arrayListOf()
        updateTimerState()
    }

    fun setPlaying(value: Boolean) {
        if (playing == value) return
        playing = value
        if (!playing) {
            lastPauseTime = App.currentTimeMs()
        } else if (lastPauseTime != -1L) {
            // Time spent with playing false is added to startOffset, pushing back every queued
            // deadline by the same amount.
            startOffset += App.currentTimeMs() - lastPauseTime
        }
        updateTimerState()
    }

    private fun tick(timer: RsTimer) {
        val queuedEvent = events.removeAt(0)
        queuedEvent.run(false)
        scheduleNext()
    }

    // Restarts the timer with the time left until the earliest queued event is due
    private fun scheduleNext() {
        if (!rsTimer.isRunning) return
        rsTimer.stop()
        if (!playing) return
        if (events.size == 0) return
        val timedAction = events[0]
        // Example: an event added at clock 5000 with delay 2000 has ms 7000. At clock 6500 the
        // timer is set to 500, and an overdue event gets 0.
        val delay = timedAction.ms - (App.currentTimeMs() - startOffset)
        rsTimer.delay = (if (delay < 0) 0L else delay)
        rsTimer.start()
    }

    private fun updateTimerState() {
        // The timer runs only while playing is true and events are queued.
        val shouldRun = playing && events.size != 0
        if (rsTimer.isRunning != shouldRun) {
            if (shouldRun) {
                rsTimer.tickEvent.subscribe(::tick)
                scheduleNext()
            } else {
                rsTimer.tickEvent.unsubscribe(::tick)
            }
            rsTimer.setRunning(shouldRun)
        }
    }
}
