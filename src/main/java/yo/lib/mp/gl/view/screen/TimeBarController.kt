/*
 * Creates the time bar on demand and keeps its time model and the moment window's clock feeding
 * each other. A clock change reassigns the bar's time model, and a change to the bar's time model
 * becomes the window's instant moment. A sideways swipe on the landscape also drives that model.
 * Listeners on license, options and landscape context changes keep the bar's visible and
 * highlighted hours current.
 */
package yo.lib.mp.gl.view.screen

import rs.core.App
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.time.Moment
import rs.core.time.TimeUtil
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.ui.timeBar.TimeBar
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class TimeBarController(private val rootView: GlScreenView) {
    /**
     * Must be called on the main thread; the work is then posted to the view clock's task queue.
     */
    private val licenseListener: Function0<Unit> = {
        App.mainThread.checkThread()
        rootView.clock.postTask { applyLicenseDays() }
    }
    private val optionsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            App.mainThread.checkThread()
            rootView.clock.postTask { applyMinHoursToFillScreen() }
        }
    }
    private val landscapeContextListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val event = value.delta as ContextDelta
            // Only full or light changes to the landscape context change the hour count.
            if (event.allChanged || event.lightChanged) {
                applyHourCount()
            }
        }
    }
    private val timeListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            // momentListener is detached while assigning, so if assign fires changeEvent the
            // clock's own time does not flow back into setInstantMoment.
            view.getTimeModel().changeEvent.remove(momentListener)
            val window = rootView.momentWindow
            view.getTimeModel().assign(window.momentModel.clock)
            view.getTimeModel().changeEvent.add(momentListener)
        }
    }
    private val momentListener = object : ObjectEventListener<Moment> {
        // Drives the window from the bar: any change of the bar's time model becomes the instant
        // moment.
        override fun onEvent(value: Moment) {
            val current = view.getTimeModel()
            rootView.momentWindow.momentController.setInstantMoment(current)
        }
    }

    /** The time bar's time when a touch went down on the landscape. */
    private var swipeStartMs = 0L
    private val landscapeTouchListener: (TouchEvent) -> Unit = { swipeStartMs = view.getTimeModel().localTimeMs }

    /**
     * A sideways swipe on the landscape moves the time as a swipe along the time bar does (the
     * bar's track stands for a day); back to now or before, the time is live.
     */
    private val landscapeSwipeListener: (TouchEvent) -> Unit = { e ->
        val start = rootView.screen.landscapeNest.core.getPanOffset()
        if (start != null) {
            val model = view.getTimeModel()
            val track = view.getWidth() - view.getSideMargin() * 2
            // Maps the swipe distance to a fraction of a day across the track; with a track of
            // 800, a 200 move and sign 1 this adds 21,600,000 ms, six hours.
            val time = swipeStartMs + (view.getDirectionSign() * (e.pointerX - start.x) / track * 86400_000).toLong()
            if (time > TimeUtil.toMillis(model.getDayEnd())) model.setLocalTimeMs(time) else model.setLive()
            // notifyChanged fires momentListener, which passes the new time to the moment
            // controller.
            model.notifyChanged()
        }
    }

    lateinit var view: TimeBar
        private set

    fun getOrCreateTimeBar(): TimeBar {
        if (!::view.isInitialized) {
            view = createTimeBar()
        }
        return view
    }

    private fun createTimeBar(): TimeBar {
        val window = rootView.momentWindow
        val timeBar = TimeBar(window.location, window.momentModel)
        // view is set before the apply calls below, which read it.
        view = timeBar;
        rootView.screen.landscapeNest.context.changeEvent.addListener(landscapeContextListener)
        window.momentModel.clock.changeEvent.add(timeListener)
        // The time model takes the clock before momentListener is added, so this first assignment
        // does not push a moment back.
        timeBar.getTimeModel().assign(window.momentModel.clock);
        timeBar.getTimeModel().changeEvent.add(momentListener)
        rootView.screen.landscapeNest.core.touchEvent.add(landscapeTouchListener)
        rootView.screen.landscapeNest.core.onSwipe.add(landscapeSwipeListener)
        applyHourCount()
        applyLicenseDays()
        YoModel.licenseManager.onChange.add(licenseListener)
        applyMinHoursToFillScreen()
        YoModel.options.onChange.add(optionsListener)
        return view
    }

    private fun applyLicenseDays() {
        val licenseManager = YoModel.licenseManager
        // -1 is passed when the license is not free.
        // The time bar draws no licence days (TimeBar has no place for them): the count goes nowhere yet.
        @Suppress("UNUSED_VARIABLE")
        val trialDaysLeft = if (licenseManager.isFree) licenseManager.getLimitedDaysCount() else -1
    }

    private fun applyMinHoursToFillScreen() {
        // The bar shows at least that many hours across its width.
        view.setVisibleHours(maxOf(view.getVisibleHours(), DebugOptions.minHoursToFillScreen.toFloat()))
    }

    private fun applyHourCount() {
        // The screen's hour count becomes the number of highlighted hours on the bar.
        val count = rootView.screen.hourCount
        view.setHighlightHours(count)
    }

    fun dispose() {
        YoModel.licenseManager.onChange.remove(licenseListener)
        // Apart from the license listener, the listeners were added only in createTimeBar, so they
        // are removed only if the bar exists.
        if (::view.isInitialized) {
            view.getTimeModel().changeEvent.remove(momentListener)
            rootView.screen.landscapeNest.core.touchEvent.remove(landscapeTouchListener)
            rootView.screen.landscapeNest.core.onSwipe.remove(landscapeSwipeListener)
            rootView.momentWindow.momentModel.clock.changeEvent.remove(timeListener)
            rootView.screen.landscapeNest.context.changeEvent.removeListener(landscapeContextListener)
            YoModel.options.onChange.remove(optionsListener)
        }
    }
}
