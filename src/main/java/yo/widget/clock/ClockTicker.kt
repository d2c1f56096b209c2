/*
 * Wraps an RsTimer so that each expiry stops it, fires tickEvent, reloads the delay from interval
 * and restarts it. This lets subscribers set the next interval inside their tick handler. While
 * started, TimeFormats.changeEvent also fires tickEvent. start is ignored while running; stop
 * detaches both listeners and drops the timer.
 */
package yo.widget.clock

import rs.core.event.ObjectEventListener
import rs.core.event.UnitSignal
import rs.core.time.RsTimer
import rs.core.time.TimeFormats
import rs.lib.RsSystemContext

/**
 * Generic timer for widgets
 */
internal class ClockTicker {
    private var timer: RsTimer? = null
    /**
     * Kept in a field so the same lambda instance is passed to subscribe and unsubscribe.
     */
    private val tickAction = { tickEvent.fire() }
    private val listener: ObjectEventListener<RsTimer> = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            timer?.let {
                it.stop()
                tickEvent.fire()
                it.delay = interval
                it.start()
            }
        }
    }
    @JvmField
    var tickEvent = UnitSignal()

    var interval: Long = 1000L
        // The interval between timer notifications.
        set(value) {
            field = value
            // A running timer picks up the new delay at once.
            timer?.delay = value
        }
    private val context = RsSystemContext.requireInstance().appContext

    fun stop() {
        timer?.let {
            it.tickEvent.removeListener(listener)
            TimeFormats.changeEvent.unsubscribe(tickAction)
            it.stop()
            timer = null
        }
    }

    fun start() {
        if (timer != null) return
        val timer = RsTimer(interval)
        timer.tickEvent.addListener(listener)
        TimeFormats.changeEvent.subscribe(tickAction)
        timer.start()
        this.timer = timer
    }

    companion object
}
