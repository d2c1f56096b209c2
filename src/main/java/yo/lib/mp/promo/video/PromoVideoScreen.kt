/*
 * Base class for a timed promo clip that drives the landscape scene from canned data. onShow
 * clears ready and posts a main-thread step that selects a fixed location. Its completion runs the
 * subclass's loadContent, then a chain of deferred steps on the GL thread queue that ends by
 * stamping startTime and setting ready. Subclasses use loadWeatherData to feed current and
 * forecast JSON from the assets into the location model, switchLandscape to change season and
 * landscape before an optional swipe, and finishPromo to hand over to the controller's next video.
 */
package yo.lib.mp.promo.video

import rs.core.App
import rs.core.event.EventListener
import rs.core.json.JsonDiskLoadTask
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.core.thread.Deferrer
import rs.core.thread.ThreadHost
import rs.core.time.TimeUtil
import rs.lib.mp.script.TimedScript
import yo.core.location.LocationSelector
import yo.core.location.moment.MomentModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.view.screen.LandscapeScreen
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.debug.DebugWeatherUtil
import yo.lib.mp.window.YoWindow

abstract class PromoVideoScreen(controller: PromoVideoController): TimedScript() {

    /**
     * Stays 0 until markLoaded stamps it at the end of the load chain.
     */
    protected var startTime: Long = 0
    /**
     * Shot id used for the place-name override in applyLocationAndRefresh; null leaves the
     * selected location's name unchanged.
     */
    private var cityKey: String? = null

    val window: YoWindow
        get() = controller.window

    protected var controller: PromoVideoController = controller

    val threadHost: ThreadHost
        get() = window.glThreadController

    /**
     * Replaced by any non-null swipe passed to switchLandscape, and kept for later runs.
     */
    private var swipeName = "daySwipe"
    private var swipeEnabled = true

    val landscape4: Landscape
        get() = screen.landscape

    val model: LocationSelector
        get() = window.sceneModel.location

    val moment: MomentModel
        get() = window.sceneModel.momentModel

    val screen: LandscapeScreen
        get() = window.glView.screen

    /**
     * Returns the clock's timeZone, which applyForecast passes to adjustForecastDomStartTime.
     */
    val domStartTime: Float
        get() = moment.clock.timeZone

    override fun onShow() {
        super.onShow()
        // Cleared here and set again only by markLoaded, once loadContent has called back and the
        // deferred steps have run.
        ready = false

        val locationSelector = window.sceneModel.momentModel.location
        App.mainThread.postTask { applyLocationAndRefresh(locationSelector, this) }
    }

    /**
     * Implementations must invoke onReady; otherwise the chain stops and ready stays false.
     */
    protected abstract fun loadContent(onReady: () -> Unit)

    /**
     * Loads weather data and calls `callback` when ready
     */
    fun loadWeatherData(currentName: String, forecastName: String, callback: () -> Unit) {
        val task = CompositeTask()
        task.add(createCurrentRequest(currentName))
        task.add(createForecastRequest(forecastName))

        // Each child request applies its own data in its own finish callback. The composite's
        // finish then runs callback and ignores the event.
        task.onFinishCallbackFun = {
            runCallback(callback, it)
        }
        task.start()
    }

    /**
     * Selects the season, loads the landscape and then calls `callback`.
     * If `swipe` is not null it replaces the name of the swipe to play.
     */
    protected fun switchLandscape(
        landscapeId: String,
        seasonId: String,
        swipe: String?,
        callback: () -> Unit
    ) {
        if (swipe != null) swipeName = swipe
        // The season override is set before the landscape load starts.
        moment.moment.setSeasonOverride(seasonId)

        val task = controller.window.loadLandscape(landscapeId, true)
        // With a null task the run proceeds at once; otherwise it waits for a single finish signal
        // before calling runWhenReady.
        if (task == null) {
            runWhenReady(callback)
        } else {
            task.onFinishSignal.once {
                resumeRun(this, callback, it)
            }
        }
    }

    /**
     * If true, the swipe is played once the landscape is ready.
     */
    fun setSwipeEnabled(enabled: Boolean) {
        // Checked in runNow. onSwipeFinished and the callback still run when the swipe is
        // disabled.
        swipeEnabled = enabled
    }

    fun setCityKey(key: String?) {
        cityKey = key
    }

    protected open fun onDataApplied() {}

    /**
     * Creates a task loading current weather from the assets, with a callback applying it to the model.
     */
    fun createCurrentRequest(name: String): JsonDiskLoadTask {
        val task = JsonDiskLoadTask("assets://weather/$name.js")
        task.onFinishCallbackFun = {
            applyCurrentWeather(this, it)
        }
        return task
    }

    /**
     * Creates a task loading the forecast from the assets, with a callback applying it to the model.
     */
    fun createForecastRequest(name: String): JsonDiskLoadTask {
        val task = JsonDiskLoadTask("assets://weather/$name.js")
        task.onFinishCallbackFun = {
            applyForecast(this, it)
        }
        return task
    }

    protected open fun onSwipeFinished() {}

    /**
     * Takes the promo's pointer off the stage; a screen that shows one overrides it.
     */
    open fun hideFinger() {}

    /**
     * The promo has played to its end: its pointer goes and the controller shows the next video.
     */
    protected fun finishPromo() {
        hideFinger()
        // showNextVideo cancels the controller's current video first, which is this screen while
        // it is the one showing.
        controller.showNextVideo()
    }

    private fun runWhenReady(callback: () -> Unit) {
        // Leaves the inspector's full view before the swipe plays.
        screen.inspectorFolderController.inspectorPanel.setFullViewActive(false)

        if (landscape4.isSeasonLoading) {
            // The listener removes itself on the first event, so the run continues only once even
            // if the season loads again later.
            landscape4.onSeasonLoaded.add(object : EventListener<Any?> {
                override fun onEvent() {
                    landscape4.onSeasonLoaded.remove(this)

                    continueRun(this@PromoVideoScreen, callback)
                }
            })
        } else {
            runNow(callback)
        }
    }

    private fun runNow(callback: (() -> Unit)?) {
        if (swipeEnabled) {
            landscape4.onTrackEvent(swipeName)
        }
        // Runs right after onTrackEvent returns; nothing here waits for the swipe to play out.
        onSwipeFinished()
        callback?.let { it() }
    }

    private fun startLoadChain() {
        loadContent {
            loadStepOne(this)
        }
    }

    companion object {
        private fun loadStepOne(promoScreen: PromoVideoScreen) {
            // This queue belongs to the window's GL thread controller. Each step hands the next
            // one to postLater, and only the first two steps also call scheduleApply, giving five
            // deferred hops before markLoaded.
            val queue = promoScreen.threadHost.queue
            queue.scheduleApply()
            queue.postLater {
                loadStepTwo(queue, promoScreen)
            }
        }

        private fun loadStepTwo(
            queue: Deferrer,
            promoScreen: PromoVideoScreen
        ) {
            queue.scheduleApply()
            queue.postLater {
                loadStepThree(queue, promoScreen)
            }
        }

        private fun loadStepThree(
            queue: Deferrer,
            promoScreen: PromoVideoScreen
        ) {
            queue.postLater {
                loadStepFour(queue, promoScreen)
            }
        }

        private fun loadStepFour(
            queue: Deferrer,
            promoScreen: PromoVideoScreen
        ) {
            queue.postLater {
                loadStepFive(queue, promoScreen)
            }
        }

        private fun loadStepFive(
            queue: Deferrer,
            promoScreen: PromoVideoScreen
        ) {
            queue.postLater {
                markLoaded(promoScreen)
            }
        }

        private fun markLoaded(promoScreen: PromoVideoScreen) {
            promoScreen.startTime = App.currentTimeMs()
            promoScreen.ready = true
        }

        private fun runCallback(
            callback: () -> Unit,
            event: TaskEvent
        ) {
            callback()
        }

        private fun resumeRun(
            promoScreen: PromoVideoScreen,
            callback: () -> Unit,
            event: TaskEvent
        ) {
            promoScreen.runWhenReady(callback)
        }

        private fun applyLocationAndRefresh(
            location: LocationSelector,
            promoScreen: PromoVideoScreen
        ) {
            // The load chain starts only from this callback; the name override and onDataApplied
            // below do not wait for it.
            location.selectLocation("2640729") {
                triggerLoad(promoScreen)
            }

            promoScreen.cityKey?.let { cityKey ->
                val name = promoScreen.controller.locale.cityName(cityKey)
                // cityName throws if cityKey is in neither the city's names nor the default table.
                checkNotNull(location.getMainInfo()).placeName = name

                val locationManager = YoModel.locationManager
                locationManager.invalidate()
                locationManager.commit()
            }
            promoScreen.onDataApplied()
        }

        private fun triggerLoad(promoScreen: PromoVideoScreen) {
            promoScreen.startLoadChain()
        }

        private fun continueRun(
            promoScreen: PromoVideoScreen,
            callback: (() -> Unit)?
        ) {
            promoScreen.runNow(callback)
        }

        private fun applyCurrentWeather(
            promoScreen: PromoVideoScreen,
            event: TaskEvent
        ) {
            // The cast and checkNotNull throw if this callback is attached to another task type or
            // the JSON is missing.
            val task = event.task as JsonDiskLoadTask
            val json = checkNotNull(task.json)
            // Current weather is shifted against the present time, whereas applyForecast shifts
            // the forecast by domStartTime.
            val adjusted = DebugWeatherUtil.adjustCurrentDomStartTime(json, TimeUtil.now())
            promoScreen.model.weatherLocation.current.weatherData.updateFromJson(adjusted)
            // The delta must be flagged before publishPending, otherwise the new weather is not
            // published.
            promoScreen.model.getPendingDelta().all = true
            promoScreen.model.publishPending()
        }

        private fun applyForecast(
            promoScreen: PromoVideoScreen,
            event: TaskEvent
        ) {
            val task = event.task as JsonDiskLoadTask
            val json = checkNotNull(task.json)
            val adjusted = DebugWeatherUtil.adjustForecastDomStartTime(json, promoScreen.domStartTime)
            promoScreen.model.weatherLocation.forecast.setJson(adjusted)
            promoScreen.model.getPendingDelta().all = true
            promoScreen.model.publishPending()
        }
    }
}
