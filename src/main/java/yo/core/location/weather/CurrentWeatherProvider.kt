/*
 * Keeps the current-weather state for one location selector. Cache records are loaded by
 * CacheLoadTask, copied into weatherData on the location's thread, and then announced on
 * changeEvent. Listeners on WeatherManager's load-task, cache-change and update signals are
 * attached on the app thread after construction and removed there after dispose. Matching load
 * tasks are passed on through taskEvent. A one-shot timer, reset after each applied record, sets
 * the expired flag once the data's provider time is older than the refresh window. While a METAR
 * object is set through setMetar, cache loads are skipped. Work is split between
 * App.threadController and the location's threadController, and many methods assert which thread
 * they expect.
 */
package yo.core.location.weather

import kotlinx.serialization.json.JsonObject
import rs.core.App
import rs.core.RsError
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.task.CompositeTask
import rs.core.task.NewTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.thread.ThreadHost
import rs.core.time.RsTimer
import rs.core.time.TimeUtil
import yo.core.location.LocationSelector
import yo.core.weather.CurrentWeather
import yo.core.weather.WeatherManager
import yo.core.weather.WeatherRequest
import yo.core.weather.WeatherLoadTask
import yo.core.weather.cache.CurrentWeatherEntry
import yo.core.weather.cache.WeatherCache
import yo.core.weather.cache.WeatherCacheLoadTask
import yo.core.weather.part.WeatherLink

class CurrentWeatherProvider(private val location: LocationSelector) {
    /**
     * Named "current/<client>" in init; it gets each new request through setRequest2, and
     * setSuspended drives its running state.
     */
    val sync: WeatherUpdater
    var part = WeatherLink()
        private set
    var weatherData = CurrentWeather()
    var changeEvent = FunctionSignal<Any?>()
    var taskEvent = FunctionSignal<Any?>()
    private var disposed = false
    var provider: String? = null
        private set
    private var expired = false
    /**
     * Starts with a 1000 ms delay and one repeat; scheduleRefresh sets a new delay before each
     * start, and a tick only marks the data expired.
     */
    private var timer = RsTimer(1E3.toLong(), 1)
    /**
     * Copied as loadTime into every request built by createRequest; it stays 0 until setMaxAge
     * changes it.
     */
    private var maxAge: Long = 0
    /**
     * While non-null, CacheLoadTask neither loads nor applies cache records, so the METAR data
     * applied by setMetar is not replaced.
     */
    private var metar: JsonObject? = null
    private var suspended = false
    /**
     * The latest CacheLoadTask; startCacheLoad cancels the previous one before starting a new one,
     * and onTaskFinish clears it.
     */
    private var pendingTask: Task2? = null
    private var locale: String? = null
    private val thread: ThreadHost
    var updateTime: Long = 0
    /**
     * Chooses an 8-hour rather than a 3-hour refresh window in scheduleRefresh.
     */
    var longRefresh = false

    val metarJ: JsonObject?
        get() = this.metar

    /**
     * The provider time of the held data in milliseconds, the same value that scheduleRefresh
     * ages.
     */
    val timestamp: Long
        get() = this.weatherData.updateTime.time

    private val timerListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            setExpired(true)
        }
    }

    private val cacheListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            onLoadTask(e as Event)
        }
    }

    private val cacheChangeListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            onCacheChange(e as Event)
        }
    }

    private val settingsListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            refresh()
        }
    }

    init {
        this.thread = location.threadController
        this.timer.tickEvent.addListener(this.timerListener)
        this.sync = WeatherUpdater(location)
        val tmp = this.sync
        tmp.name = "current/" + location.client
        // Registration is posted to the app thread, which is also where unregisterListeners
        // removes these listeners.
        rs.core.App.threadController.postTask { this.registerListeners() }
    }

    /**
     * The alert is set at once on the calling thread, while the data copy moves to the location
     * thread; a null record clears both the alert and the weather data.
     */
    private fun applyCache(cacheRecord: CurrentWeatherEntry?) {
        this.location.weatherLocation.setAlert(
            if (cacheRecord == null) null else cacheRecord.getAlertReport()
        )
        this.thread.postTask { this.updateFromCache(cacheRecord) }
    }

    private fun updateFromCache(cacheRecord: CurrentWeatherEntry?) {
        if (this.disposed) return
        // A null record clears the data without rescheduling, so the timer and the expired flag
        // keep their current state.
        if (cacheRecord == null) this.weatherData.clear() else {
            val m = cacheRecord.moment
            this.provider = m.providerId
            this.weatherData.copyFrom(m)
            var e: RsError? = cacheRecord.error
            if (e != null) {
                // The record's error is set on top of the copied moment before flushChanges.
                this.weatherData.setError(e)
            }
            this.weatherData.flushChanges()
            this.part = cacheRecord.moment.link ?: WeatherLink()
            this.updateTime = cacheRecord.recordTime
            // Each applied record restarts the expiry timer from the new provider time.
            this.scheduleRefresh()
        }
        // Fires even for a null record, so listeners also see the cleared state.
        val tmp: DeltaEvent = DeltaEvent(Event.CHANGE, Any())
        this.changeEvent.fire(tmp)
    }

    /**
     * Example: with the 3-hour window and data 2 hours old, dt is 7200 s and refresh is 10800000 −
     * 7200000 = 3600000 ms, so the timer fires after 3601000 ms; data 4 hours old gives a negative
     * refresh and is marked expired at once.
     */
    private fun scheduleRefresh() {
        thread.assertThread()
        // Clearing expired first means an early return (unset or future time) leaves the data
        // unexpired with no timer running.
        setExpired(false)
        timer.stop()
        val providerTime = this.weatherData.updateTime.time
        if (TimeUtil.isUnset(providerTime)) return
        // Age in whole seconds; the conversion to float and back truncates toward zero.
        val dt = ((TimeUtil.now() - providerTime) / 1000f).toLong()
        // the weather time lies in the future
        if (dt < 0) return
        var refresh: Long
        refresh = if (longRefresh) 1000L * 8 * 60 * 60 else 1000L * 3 * 60 * 60
        val info = location.getCurrentInfo()
        if (info != null) {
            // Personal or MADIS stations get an 80-minute window, which replaces both the 3-hour
            // and the 8-hour value.
            if (info.stationInfo?.isPwsOrMadis == true) {
                refresh = 1000L * 80 * 60
            }
        }
        refresh -= (dt * 1000)
        if (refresh < 0) {
            setExpired(true)
            return
        }
        // The extra second makes the tick land just after the window ends.
        timer.setDelay(refresh + 1000)
        timer.setRepeats(1)
        timer.start()
    }

    /**
     * Reacts only when the request id is "current", and starts a cache reload if either the active
     * id or the looked-up record's location id equals the changed location id.
     */
    private fun onCacheChange(e: Event) {
        rs.core.App.threadController.assertThread()
        val e0 = e as WeatherCache.WeatherCacheChangeEvent
        val resolvedId = e0.requestId
        // Nothing is reloaded after dispose or while the location has no weather id.
        if (this.disposed || this.location.weatherLocationId == null) return
        val locationId = this.location.getActiveId()
        WeatherManager.requestWeather("current") { cacheRecord ->
            if (resolvedId == "current" && (locationId == e0.locationId || (cacheRecord?.locationId == e0.locationId))) {
                startCacheLoad()
            }
        }
    }

    /**
     * Passes a new WeatherManager load task on to taskEvent only if it is the "current" request
     * for the active location and its custom URL equals the provider id that WeatherManager finds
     * for that location; all other tasks are ignored.
     */
    private fun onLoadTask(e: Event) {
        rs.core.App.threadController.assertThread()
        if (this.disposed || this.location.weatherLocationId == null) return
        var task = (e as NewTask).task as WeatherLoadTask
        val request = task.request
        val requestId = request.requestId
        val customUrl = request.customUrl
        val resolvedId = location.getActiveId()
        if (request.getResolvedId() != resolvedId) return
        if (requestId != "current") return
        val locDpId = WeatherManager.findLocationProviderId(resolvedId, "current")
        if (customUrl != locDpId) return
        taskEvent.fire(NewTask(task))
    }

    private fun onTaskFinish(event: TaskEvent) {
        pendingTask = null
    }

    private fun registerListeners() {
        WeatherManager.loadTaskEvents.addListener(cacheListener)
        WeatherManager.cache.changeSignal.addListener(cacheChangeListener)
        WeatherManager.weatherUpdated.addListener(settingsListener)
    }

    /**
     * Runs on the app thread, posted by dispose.
     */
    private fun unregisterListeners() {
        val pendingTask = pendingTask
        if (pendingTask != null) {
            pendingTask.cancel()
            this.pendingTask = null
        }
        WeatherManager.loadTaskEvents.removeListener(cacheListener)
        WeatherManager.cache.changeSignal.removeListener(cacheChangeListener)
        WeatherManager.weatherUpdated.removeListener(settingsListener)
    }

    private fun startCacheLoad() {
        rs.core.App.threadController.assertThread()
        val task = CacheLoadTask(this)
        // onTaskFinish clears pendingTask when this task ends.
        task.onFinishCallbackFun = { event -> onTaskFinish(event) }
        val pendingTask = pendingTask
        pendingTask?.cancel()
        this.pendingTask = task
        task.start()
    }

    /**
     * Reuses a load that WeatherManager already holds for the same abstract id, "current", custom
     * URL and force flag, or else builds a new WeatherLoadTask; either way it is wrapped in a
     * fresh CompositeTask that the caller must start.
     */
    fun createWeatherTask(ignoreCache: Boolean, maxAge: Long, ignoreServerCache: Boolean): Task2 {
        rs.core.App.threadController.assertThread()
        val request = this.createRequest()
        // The maxAge argument becomes loadTime; refresh passes −1 here.
        request.loadTime = maxAge
        request.ignoreServerCache = ignoreServerCache
        request.forceLoad = ignoreCache
        val providerId = request.forceLoad
        var task = WeatherManager.findRequest(request.abstractId, "current", request.customUrl, providerId)
        if (task == null) {
            task = WeatherLoadTask(request)
            task.forceLoad = providerId
        }
        val result = CompositeTask()
        result.add(task)
        return result
    }

    /**
     * Reloads the cache and gives the updater a fresh request, but unlike refresh it starts no
     * WeatherLoadTask.
     */
    fun forceRefresh() {
        rs.core.App.threadController.assertThread()
        val request = createRequest()
        startCacheLoad()
        sync.setRequest2(request)
    }

    /**
     * Only a real change reaches sync, and b is passed unchanged to setRunningAsync.
     */
    fun setSuspended(b: Boolean) {
        thread.assertThread()
        if (this.suspended == b) {
            return
        }
        this.suspended = b
        this.sync.setRunningAsync(b)
    }

    /**
     * Setting the same object again does nothing. Null resumes cache loading on the app thread. A
     * new object is parsed into a "metar" cache entry for the current location and applied through
     * the same path as a cache record.
     */
    fun setMetar(metar: JsonObject?) {
        if (this.metar == metar) {
            return
        }
        this.metar = metar
        if (metar == null) {
            App.threadController.postTask { this.startCacheLoad() }
            return
        }
        val cacheRecord = CurrentWeatherEntry(this.location.requireCurrentInfo().id, "current", "metar")
        cacheRecord.parseJson(metar)
        App.threadController.postTask { this.applyCacheTask(cacheRecord) }
    }

    /**
     * Ignored while the location has no weather id, and in that case maxAge is not stored either.
     */
    fun setMaxAge(maxAge: Long) {
        if (this.maxAge == maxAge || this.location.weatherLocationId == null) return
        this.maxAge = maxAge
        val request = createRequest()
        sync.setRequest2(request)
    }

    /**
     * changeEvent fires only when the flag actually flips.
     */
    fun setExpired(expired: Boolean) {
        thread.assertThread()
        if (this.expired == expired) return
        this.expired = expired
        val e = DeltaEvent(Event.CHANGE, Any())
        this.changeEvent.fire(e)
    }

    /**
     * The locale is stored even without a weather id, so it also applies to requests built later.
     */
    fun setLocale(locale: String?) {
        rs.core.App.threadController.assertThread()
        if (this.locale == locale) return
        this.locale = locale
        if (this.location.weatherLocationId == null) return
        startCacheLoad()
        val request = this.createRequest()
        this.sync.setRequest2(request)
    }

    fun createRequest(): WeatherRequest {
        rs.core.App.threadController.assertThread()
        // Throws IllegalStateException while the location has no weather id, so callers check
        // weatherLocationId first.
        val id = location.weatherLocationId ?: throw IllegalStateException("locationId is null")
        val weatherRequest = WeatherManager.buildWeatherRequest(id, "current", locale)
        weatherRequest.loadTime = maxAge
        weatherRequest.clientItem = location.clientItem
        return weatherRequest
    }

    private fun applyCacheTask(cacheRecord: CurrentWeatherEntry?) {
        applyCache(cacheRecord)
    }

    /**
     * The disposed flag stops already posted updateFromCache calls from touching the data;
     * listener removal happens on the app thread.
     */
    fun dispose() {
        thread.assertThread()
        this.disposed = true
        timer.stop()
        timer.tickEvent.removeListener(timerListener)
        sync.dispose()
        App.threadController.postTask { this.unregisterListeners() }
    }

    fun hasData(): Boolean {
        return this.weatherData.hasWeather
    }

    fun isExpired(): Boolean {
        thread.assertThread()
        return expired
    }

    /**
     * Called by settingsListener when WeatherManager.weatherUpdated fires. It reloads the cache,
     * starts a load with loadTime −1 that neither forces a load nor ignores the server cache, and
     * passes a request to sync.
     */
    fun refresh() {
        rs.core.App.threadController.assertThread()
        if (location.weatherLocationId == null) return
        val request = createRequest()
        startCacheLoad()
        createWeatherTask(false, -1, false).start()
        sync.setRequest2(request)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("provider=").append(this.provider)
            .append("\n").append("expired=").append(this.isExpired())
            .append("\n").append(this.weatherData)
        return sb.toString()
    }

    /**
     * doInit adds a load of the cache record for the current request, and doFinish applies the
     * kept copy; both steps are skipped while a METAR object is set.
     */
    class CacheLoadTask(private val host: CurrentWeatherProvider) : CompositeTask() {
        private var cache: CurrentWeatherEntry? = null

        override fun doFinish(event: TaskEvent) {
            if (host.metarJ != null) return
            host.applyCache(this.cache)
        }

        override fun doInit() {
            super.doInit()
            // Throws when the location has no active id.
            if (this.host.location.getActiveId() == null) throw IllegalStateException("Required value was null.")
            if (host.metarJ != null) return
            val request = host.createRequest()
            val task = WeatherCacheLoadTask(request)
            // Whether the cache load is forced follows the weather location's enabled flag.
            task.forceLoad = host.location.weatherLocation.enabled

            // Only a clone of the loaded record is kept for doFinish.
            task.onFinishCallbackFun = { event ->
                val cacheRecord = task.record
                this.cache = cacheRecord?.clone() as CurrentWeatherEntry?
                Unit
            }

            this.add(task)
        }
    }

    companion object
}
