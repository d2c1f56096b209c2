/*
 * Keeps the header's title overlay in initial-search mode until the user has a home location, then
 * finishes itself. onStart registers a location-change listener and posts a task to the GL thread
 * that puts the overlay into search mode. While the guide is resumed, a timer runs, and its tick
 * repeats that switch only if no overlay is held yet; onPaused stops the timer. Once the location
 * manager reports a home id, the guide finishes, and onFinishing detaches the listener, stops the
 * timer and drops the held overlay. Each posted task checks `disposed` first, because it runs
 * later on another thread.
 */
package yo.lib.mp.guide

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.logInfo
import rs.core.service.CrashReporter
import rs.core.time.RsTimer
import yo.lib.mp.gl.view.screen.header.HeaderLocationButton
import yo.lib.mp.model.YoModel

class InitialLocationSearchGuide(host: GuideController) : Guide(host) {
    private val timer: RsTimer = RsTimer(5000, 1)
    /**
     * Set only on the GL thread once the overlay has entered search mode. Non-null makes the timer
     * tick skip, and makes the start task throw.
     */
    private var buttonController: HeaderLocationButton? = null
    private val timerListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            onTimerTick(value)
        }
    }
    private val locationListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            onLocationChange(value)
        }
    }

    init {
        // The tick listener is added once here, so resuming can cancel and restart the same timer
        // without adding it again.
        this.timer.tickEvent.add(this.timerListener)
    }

    private fun onLocationChange(event: DeltaEvent) {
        // Any change event counts, whatever its delta. The guide finishes as soon as a home id
        // exists.
        val model = YoModel
        if (model.locationManager.homeId != null) {
            this.onHomeSelected()
        }
    }

    private fun onTimerTick(timer: RsTimer) {
        this.window.glThreadController.postTask {
            if (this.disposed) return@postTask
            // The overlay may already be in search mode from onStart, so a late tick does nothing.
            if (this.buttonController != null) return@postTask
            val icon = checkNotNull(this.screen.header.titleOverlay)
            icon.enterInitialSearch()
            this.buttonController = icon
        }
    }

    override fun onStart() {
        val model = YoModel
        // Starting when a home is already chosen is recorded as a non-fatal exception. The guide
        // then finishes without adding the listener or touching the overlay.
        if (model.locationManager.homeId != null) {
            CrashReporter.recordException(IllegalStateException("InitialLocationSearchGuide.doStart(), homeId is already selected"))
            this.finish()
            return
        }
        model.locationManager.onChange.add(this.locationListener)
        this.window.glThreadController.postTask {
            if (this.disposed) return@postTask
            if (this.buttonController != null) throw RuntimeException("unexpected state, myButtonController != null")
            val icon = checkNotNull(this.screen.header.titleOverlay)
            icon.enterInitialSearch()
            this.buttonController = icon
        }
    }

    override fun onResumed() {
        val model = YoModel
        if (model.locationManager.homeId == null) {
            // Cancelling before starting gives each resume a fresh countdown. Once a home exists,
            // the timer stays off.
            this.timer.cancel()
            this.timer.start()
        }
    }

    override fun onPaused() {
        this.timer.stop()
    }

    override fun onFinishing() {
        val model = YoModel
        model.locationManager.onChange.remove(this.locationListener)
        if (this.timer.isRunning()) {
            this.timer.stop()
        }
        // The held overlay is cleared on the GL thread, the same thread that sets it.
        this.window.glThreadController.postTask {
            if (this.disposed) return@postTask
            if (this.buttonController != null) {
                this.buttonController = null
            }
        }
    }

    override fun onDisposed() {
    }

    private fun onHomeSelected() {
        logInfo("InitialLocaitonSearchGuide.onHomeSelected()")
        this.finish()
    }
}
