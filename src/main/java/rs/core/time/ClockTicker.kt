package rs.core.time

import rs.core.event.FunctionSignal

/**
 * Tells when the time of a moment moves: changeEvent fires on each change of the moment and, while
 * the moment is live, once a minute as the clock runs on.
 */
class ClockTicker(private val moment: Moment) {
    val changeEvent = FunctionSignal<Moment>()
    private val timer = RsTimer(TimeUtil.MINUTE)
    private val onMomentChange: (Moment) -> Unit = {
        timer.setRunning(moment.isLive())
        changeEvent.fire(moment)
    }
    private val onTick: (RsTimer) -> Unit = { changeEvent.fire(moment) }

    init {
        moment.changeEvent.subscribe(onMomentChange)
        timer.tickEvent.subscribe(onTick)
        timer.setRunning(moment.isLive())
    }

    fun dispose() {
        moment.changeEvent.unsubscribe(onMomentChange)
        timer.tickEvent.unsubscribe(onTick)
        timer.stop()
    }
}
