/*
 * Asks GeoLocationMonitor for a LocationInfo as a task with a timeout. On start it either finishes
 * at once from the host's currentInfo when useCachedLocation is set, or arms a timer and registers
 * with the host, which later calls complete with info or an error.
 */
package yo.core.location

import rs.core.App
import rs.core.RsError
import rs.core.event.ObjectEventListener
import rs.core.p
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.time.RsTimer

class LocationRequestTask(private val host: GeoLocationMonitor) : Task2() {
    var locationInfo: LocationInfo? = null
        private set
    var useCachedLocation: Boolean = false
    var timeoutMillis: Long = 5000
    private var timeoutTimer: RsTimer? = null
    private var finishedFromCache: Boolean = false

    private fun requestLocation() {
        // The cached path skips the timer and host registration, and finishedFromCache makes
        // doFinish skip their cleanup.
        if (useCachedLocation && host.currentInfo != null) {
            locationInfo = host.currentInfo
            finishedFromCache = true
            done()
            return
        }
        val timer = RsTimer(timeoutMillis, 1)
        timer.tickEvent.addListener(timeoutListener)
        timer.start()
        timeoutTimer = timer
        host.addRequestTask(this)
    }

    /**
     * Fires when timeoutMillis (default 5000 ms) passes without an answer and fails the task with
     * a timeout RsError.
     */
    private val timeoutListener = object: ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            if (GeoLocationMonitor.debugLogging) p("GeoLocationMonitor.onTimeOut()")
            val error = RsError("Error", "timeout")
            errorFinish(error)
        }
    }

    fun complete(info: LocationInfo?, error: RsError?) {
        if (error != null) {
            errorFinish(error)
        }
        else {
            locationInfo = info
            done()
        }
    }

    override fun doStart() {
        App.getThreadController().checkThread()
        if (GeoLocationMonitor.debugLogging) p("LocationRequestTask.doStart()")
        requestLocation()
    }

    /**
     * Removes the timer listener and unregisters from the host, so updateMonitoring can stop
     * monitoring once no requests remain.
     */
    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (finishedFromCache) return
        timeoutTimer?.let {
            it.tickEvent.removeListener(timeoutListener)
            it.stop()
            timeoutTimer = null
        }
        host.removeRequestTask(this)
    }

    init {
        name = "GeoLocationRequestTask()"
    }
}
