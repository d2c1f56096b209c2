/*
 * Builds the HUD time indicator once, on demand, and keeps its date display and running state in
 * step with the moment model, the HUD state and the forecast. The moment model and HUD state
 * listeners rerun updateHudState, and a size change invalidates the screen. refresh and those
 * listeners read view, so getOrCreateView must run first.
 */
package yo.lib.mp.gl.view.screen

import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.time.TimeUtil
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.ui.TimeIndicator
import yo.lib.mp.model.options.UiOptions

/**
 * Controls the time indicator of the screen HUD.
 */
class HudController(
    private val screen: LandscapeScreen,
) {
    lateinit var view: TimeIndicator
        private set
    /**
     * Set when the view is created; dispose detaches and clears it.
     */
    private var touchHandler: TapListener? = null

    private val visibilityListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateHudState()
        }
    }

    private val optionsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateHudState()
        }
    }

    private val stateListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            screen.invalidate()
        }
    }

    private val pointerListener = object : TapListener.TapHandler() {
        override fun onTap(e: TouchEvent) {
            applyHudVisibility()
        }
    }

    fun getOrCreateView(): TimeIndicator {
        // The view is made at most once; later calls return the same indicator.
        if (!::view.isInitialized) {
            view = createView()
        }
        return view
    }

    private fun createView(): TimeIndicator {
        val window = screen.view.momentWindow
        view = TimeIndicator(window.momentModel.clock)
        view.paddingBottom = screen.bottomPadding
        view.isInteractive = true
        touchHandler = TapListener().also { it.attach(view, pointerListener) }
        screen.view.momentWindow.momentModel.changes.addListener(visibilityListener)
        view.sizeChanged.add(stateListener)
        screen.hud.state.changeEvent.add(optionsListener)
        return view
    }

    fun dispose() {
        // Listeners are registered only in createView, so with no view there is nothing to remove;
        // the view itself stays assigned after dispose.
        if (!::view.isInitialized) return
        touchHandler?.detach()
        touchHandler = null

        screen.view.momentWindow.momentModel.changes.removeListener(visibilityListener)
        view.sizeChanged.remove(stateListener)
        screen.hud.state.changeEvent.remove(optionsListener)
    }

    fun refresh() {
        updateHudState()
    }

    /**
     * Runs on a tap on the indicator and only shows the HUD, never hides it.
     */
    private fun applyHudVisibility() {
        if (!UiOptions.hud.isVisible) {
            screen.hud.show()
        }
    }

    private fun updateHudState() {
        val momentModel = screen.view.momentWindow.momentModel
        val hudState = screen.hud.state
        // With a null forecast range, isAbroad stays false and only the layout mode and HUD index
        // decide whether the date shows.
        val range = screen.view.momentWindow.location.weatherLocation.forecast.getForecastRange()
        var isAbroad = false
        if (range != null) {
            val todayStart = TimeUtil.startOfDay(TimeUtil.gmtToLocal(range.start, momentModel.clock.getTimeZone()))
            // isAbroad holds when the day difference from the clock's day start to the local start
            // of the range's first day is zero or more.
            isAbroad = TimeUtil.computeDayDiff(momentModel.clock.getDayStart(), todayStart, true) >= 0
        }
        val timeLabel = view.getTimeLabel()
        // && binds tighter than ||. The date shows in layout mode 2, or when the moment is not
        // at day end and the HUD index is 1, or when isAbroad is set.
        timeLabel.setShowDate(
            screen.getLayoutMode() == 2 || !momentModel.clock.isAtDayEnd() && hudState.getCurrentIndex() == 1 || isAbroad)
        // The clock runs only in layout mode 0.
        timeLabel.setRunning(screen.getLayoutMode() == 0)
    }
}
