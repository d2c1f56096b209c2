/*
 * Keeps the forecast for one selected location as a list of weather intervals, filled either from
 * the weather cache or from JSON passed to setJson. On the main thread, listeners on
 * WeatherManager signals start a ForecastLoadTask, which reads the forecast record and, for some
 * providers, a 15-minute nowcasting record. Its result is posted to the location thread, where
 * onLoadTaskFinish resets state, applies the forecast, then merges nowcasting in front of it,
 * builds the hour grid and dispatches changeEvent. Lookups such as indexAt, getIntervalAt and
 * interpolateAt read that state on the location thread, and a one-shot timer raises the expired
 * flag.
 */
package yo.core.location.weather

import kotlin.math.floor
import kotlinx.serialization.json.JsonObject
import rs.core.App
import rs.core.CoreConfig
import rs.core.RsError
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.p
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.NewTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.thread.ThreadHost
import rs.core.time.DateRange
import rs.core.time.RsTimer
import rs.core.time.TimeUtil
import yo.core.location.LocationSelector
import yo.core.weather.IntervalFilter
import yo.core.weather.WeatherLoadTask
import yo.core.weather.WeatherManager
import yo.core.weather.WeatherPeriod
import yo.core.weather.WeatherRequest
import yo.core.weather.cache.ForecastWeatherEntry
import yo.core.weather.cache.WeatherCache.WeatherCacheChangeEvent
import yo.core.weather.cache.WeatherCacheLoadTask
import yo.core.weather.cache.WeatherCacheRecord
import yo.core.weather.part.WeatherLink
import obralio.FloatDataEntity

class ForecastWeather(private val location: LocationSelector) {
    @JvmField
    var changeEvent = FunctionSignal<Event>()
    @JvmField
    var taskEvent = FunctionSignal<Event>()
    @JvmField
    var error: RsError? = null
    @JvmField
    var updateTimestamp: Long = 0

    /**
     * Holds forecast intervals only, nowcasting intervals only, or nowcasting intervals followed
     * by the forecast ones that end after them. It is replaced as a whole, never edited in place.
     */
    private var intervals: List<WeatherPeriod> = ArrayList()
    private val thread: ThreadHost = location.threadController
    private val forecastCache = WeatherUpdater(location)
    /**
     * One-shot timer; scheduleExpiry sets its delay before each start, and its tick marks the
     * forecast expired.
     */
    private val timer = RsTimer(1000, 1)
    /**
     * Reused scratch value for interpolateAt, so each call overwrites it.
     */
    private val interpolator = FloatDataEntity()
    private val timeListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            setExpired(true)
        }
    }
    private val taskListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            onNewTask(value)
        }
    }
    private val cacheListener = object : ObjectEventListener<WeatherCacheChangeEvent> {
        override fun onEvent(value: WeatherCacheChangeEvent) {
            onCacheChange(value)
        }
    }
    private val updateListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            requestUpdate()
        }
    }
    private var weatherPart = WeatherLink()
    /**
     * Load task started by startLoadTask, kept so that a newer start or unregisterListeners can
     * cancel it.
     */
    private var loadTask: ForecastLoadTask? = null
    /**
     * End time reported by the forecast record; getDayCount falls back to the range end when it is
     * 0.
     */
    private var baseTime: Long = 0
    /**
     * Index of the last nowcasting interval in intervals, or -1 after reset; buildHourGrid starts
     * at the interval after it.
     */
    private var currentIndex = 0
    /**
     * While non-null, data comes only from this JSON and load-task results are ignored.
     */
    private var json: JsonObject? = null
    private var provider: String? = null
    private var source: String? = null
    private var locale: String? = null
    private var timeRange: DateRange? = null
    /**
     * Span of the 15-minute nowcasting intervals; indexAt checks it before the hour grid.
     */
    private var nowcastingRange: DateRange? = null
    /**
     * Span of the hourly forecast part; its start moves forward to the nowcasting end when the two
     * are merged.
     */
    private var forecastRange: DateRange? = null
    /**
     * One entry per whole hour from the first forecast interval after nowcasting, each holding the
     * index of the interval covering that hour.
     */
    private var hourGrid: MutableList<Long>? = null
    private var updateTime: Long = 0
    private var expired = false
    private var isActive = false
    private var requestTime: Long = 0
    /**
     * Set by dispose so that cache and task handlers still queued on the main thread do nothing.
     */
    private var stopped = false

    init {
        // Names the cache by the client item, so separate selections keep separate caches.
        getCache().name = "forecast/" + location.clientItem
        timer.onTick.add(timeListener)
        // Listeners are registered on the main thread, matching the main-thread assertions in
        // their handlers. dispose removes them there too.
        // Made on the main thread, at once: a cache change after the selection's first read is not missed.
        App.mainThread().postTask { registerListeners() }
    }

    fun getCache(): WeatherUpdater {
        thread.assertThread()
        return forecastCache
    }

    fun getJson(): JsonObject? {
        return json
    }

    fun getTimeRange(): DateRange? {
        thread.assertThread()
        return timeRange
    }

    fun getForecastRange(): DateRange? {
        return forecastRange
    }

    /**
     * Read only by getDayCount.
     */
    private fun getBaseTime(): Long {
        thread.assertThread()
        return baseTime
    }

    fun getUpdateTime(): Long {
        thread.assertThread()
        return updateTime
    }

    /**
     * Index of the forecast interval covering the hour of the given time, or -1 if there is none
     *
     * @param t millis from 1970
     */
    private fun hourIndex(t: Long): Int {
        // Without a forecast range or grid there is nothing to index.
        val range = forecastRange ?: return -1
        val grid = hourGrid ?: return -1
        // Counts whole hours from the range start rounded down to its hour. Example: start 10:30,
        // t 12:15 → origin 10:00, 2.25 hours → floor 2 → grid[2]. A t before the origin gives a
        // negative count and -1.
        val hours = floor((t - range.start / 3600000L * 3600000L) / 1000.0f / 60.0f / 60.0).toInt()
        if (hours < 0 || hours > grid.size - 1) return -1
        return grid[hours].toInt()
    }

    /**
     * Index of the 15-minute nowcasting interval, or -1 if the time is out of the nowcasting range
     */
    private fun nowcastingIndex(t: Long): Int {
        // Callers check nowcastingRange first, so a null here means the call order was broken.
        val range = nowcastingRange
            ?: throw NullPointerException("range is null")
        if (t < range.start || t >= range.end) return -1
        // 900000 ms is 15 minutes; t 40 minutes after the start gives 2400000 / 900000 = 2.
        return ((t - range.start) / 900000L).toInt()
    }

    /**
     * @return interval covering the given time, may be null
     */
    fun getIntervalAt(time: Long): WeatherPeriod? {
        thread.assertThread()
        val index = indexAt(time)
        if (index == -1) return null
        // An index past the list end, which a stale grid can give, yields null rather than an
        // exception.
        return if (index > getIntervals().size - 1) null else getIntervals()[index]
    }

    fun getIntervalsBetween(from: Long, to: Long): List<WeatherPeriod> {
        thread.assertThread()
        // IntervalFilter does the matching of intervals against from and to.
        return IntervalFilter.filterIntervals(getIntervals(), from, to)
    }

    fun getSource(): String? {
        thread.assertThread()
        return source
    }

    fun getProvider(): String? {
        thread.assertThread()
        return provider
    }

    fun getWeatherPart(): WeatherLink {
        return weatherPart
    }

    fun getIntervals(): List<WeatherPeriod> {
        thread.assertThread()
        return intervals
    }

    fun setActive(isActive: Boolean) {
        // The equality check comes before the thread assertion, so a repeated value returns from
        // any thread.
        if (this.isActive == isActive) {
            return
        }
        this.isActive = isActive
        thread.assertThread()
        // Only the cache's running state follows the flag.
        getCache().setRunningAsync(isActive)
    }

    fun setJson(json: JsonObject?) {
        // JsonObject compares by content, so equal JSON leaves state untouched.
        if (this.json == json) {
            return
        }
        this.json = json
        // Any JSON change, even to null, marks the whole pending delta dirty.
        location.getPendingDelta().all = true
        // Clearing the JSON keeps the intervals already applied, and a later load result is
        // applied again.
        if (json == null) {
            return
        }
        // Unlike onLoadTaskFinish, no nowcasting is merged here, so currentIndex stays -1 and the
        // grid covers every interval.
        reset()
        val id = location.requireCurrentInfo().id
        // The JSON is read into a freshly built entry tagged "forecast" and "yrno" under the
        // current location id.
        val record: WeatherCacheRecord = ForecastWeatherEntry(id, "forecast", "yrno")
        record.readJson(json)
        applyForecastRecord(record)
        buildHourGrid()
        val event = DeltaEvent(Event.CHANGE, Any())
        changeEvent.dispatch(event)
    }

    fun setLocale(locale: String?) {
        // Main thread only, because createTask reads the locale there.
        App.mainThread().assertThread()
        if (this.locale == locale) {
            return
        }
        this.locale = locale
        // A new locale affects later requests only; current intervals are not reloaded here.
        location.getPendingDelta().all = true
    }

    /**
     * Must run on the main thread, since createRequest asserts it.
     */
    fun setRequestTime(requestTime: Long) {
        if (this.requestTime == requestTime) return
        this.requestTime = requestTime
        // Without a main id the time is stored but no request is built; the next request picks it
        // up as loadTime.
        if (location.mainId == null) return
        val request = createRequest()
        // The cache is owned by the location thread, so the new request is handed over by posting.
        thread.post { getCache().setRequest2(request) }
    }

    fun setExpired(value: Boolean) {
        thread.assertThread()
        if (expired == value) return
        expired = value
        val event = DeltaEvent(Event.CHANGE, Any())
        changeEvent.dispatch(event)
    }

    fun hasIntervals(): Boolean {
        thread.assertThread()
        return getIntervals().isNotEmpty()
    }

    fun hasPrecipitationSoon(): Boolean {
        val timeZone = location.requireCurrentInfo().timeZone
        // End time is the start of the next local day, turned back into GMT. Example: at 15:00
        // local the window runs to the next 00:00 local.
        val endTime = TimeUtil.localToGmt(TimeUtil.startOfDay(TimeUtil.localNow(timeZone)) + 86400000L, timeZone)
        for (interval in getIntervalsBetween(TimeUtil.now(), endTime)) {
            // Stops at the first precipitating interval in the window.
            if (interval.weatherData.sky.precipitation.isPrecipitating()) {
                return true
            }
        }
        return false
    }

    fun getDayCount(): Int {
        thread.assertThread()
        val range = getTimeRange() ?: return 0
        // The record's end time takes priority; the range end is used only when baseTime is 0.
        var baseTime = getBaseTime()
        if (baseTime == 0L) {
            baseTime = range.end
        }
        val info = location.getCurrentInfo() ?: throw IllegalStateException("location.info is null")
        val finishTime = TimeUtil.gmtToLocal(baseTime, info.timeZone)
        val startTime = nowTime
        // A last day that ends by 15:00 local does not count as a full day, so the finish moves
        // back one day.
        val roundApply = TimeUtil.getHour(finishTime) <= 15
        val fixedFinish = if (roundApply) finishTime - 86400000L else finishTime
        // The count is one more than the days from now to the adjusted finish.
        var count = TimeUtil.daysBetween(fixedFinish, startTime).toInt() + 1
        // Counts above 30 are logged and capped at 30.
        if (count > 30) {
            p("finishTime=" + TimeUtil.formatLocal(fixedFinish))
            p(".")
            severe("Unexpected day count, n=" + count)
            count = 30
        }
        // A count above 15 while JSON is set returns 0, as does any count below 1.
        if (count > 15 && json != null) {
            severe("Unexpected day count because weather was not updated")
            return 0
        }
        return if (count > 0) count else 0
    }

    /**
     * Local time of the location. If it differs from the start of the forecast range
     * by more than 5 days, the start of the range is returned.
     */
    val nowTime: Long
        get() {
            thread.assertThread()
            val info = location.getCurrentInfo()
                ?: throw NullPointerException("location.info is null")
            val timeZone = info.timeZone
            val time = TimeUtil.localNow(timeZone)
            val range = getTimeRange()
            // The check is skipped under CoreConfig.isTesting, so tests get the real local time.
            if (range != null && !CoreConfig.isTesting) {
                val refined = TimeUtil.gmtToLocal(range.start, timeZone)
                if (TimeUtil.daysBetween(refined, time) > 5L) {
                    // Reported to CrashReporter on each read where the gap is too large.
                    CrashReporter.report(IllegalStateException("Date is setWrong on computer probably"))
                    return refined
                }
            }
            return time
        }

    /**
     * Clears only the derived data; provider, source, weatherPart, updateTime and updateTimestamp
     * keep their last values.
     */
    private fun reset() {
        timeRange = null
        nowcastingRange = null
        forecastRange = null
        hourGrid = null
        error = null
        baseTime = 0
        intervals = ArrayList()
        // -1 marks that no nowcasting is merged, so buildHourGrid starts at interval 0.
        currentIndex = -1
    }

    fun dispose() {
        // Must run on the location thread, which owns the timer and the cache.
        thread.assertThread()
        stopped = true
        timer.onTick.remove(timeListener)
        timer.stop()
        getCache().dispose()
        // Listeners were added on the main thread, so removing them and cancelling loadTask is
        // posted there.
        App.mainThread().post { unregisterListeners() }
    }

    override fun toString(): String {
        val builder = StringBuilder()
        // Debug dump: provider, expired flag and one described interval per index.
        builder.append("provider=" + getProvider() + "\nexpired=" + isRequestExpired + "\n")
        val size = getIntervals().size
        for (i in 0 until size) {
            val interval = getIntervals()[i]
            builder.append(i)
            builder.append("  ")
            builder.append(interval.describe())
            builder.append("\n\n")
        }
        val result = builder.toString()
        return result
    }

    val isRequestExpired: Boolean
        get() {
            thread.assertThread()
            return expired
        }

    fun indexAt(time: Long): Int {
        thread.assertThread()
        // A time of 0 is treated as unset.
        if (time == 0L) return -1
        if (nowcastingRange != null) {
            val index: Int = nowcastingIndex(time)
            // An out-of-list nowcasting index is reported with diagnostics, and the lookup then
            // falls through to the hour grid.
            if (index > getIntervals().size - 1) {
                CrashReporter.putString("gmt", TimeUtil.formatGmt(time))
                CrashReporter.putInt("result", index)
                CrashReporter.putInt("forecastIntervals.size()", getIntervals().size)
                CrashReporter.putString("forecastIntervals[0]", getIntervals()[0].toString())
                CrashReporter.putString("forecastIntervals[size - 1]", getIntervals()[getIntervals().size - 1].toString())
                CrashReporter.putString("nowcastingGmtRange", nowcastingRange?.toString())
                CrashReporter.report(IllegalStateException("Nowcasting index out of range"))
            } else if (index != -1) {
                return index
            }
        }
        // Nowcasting has priority; times outside it, or with no nowcasting, use the hour grid.
        return hourIndex(time)
    }

    /**
     * Linear interpolated value, or NaN if there is no data at this point of time
     */
    fun interpolateAt(time: Long): Float {
        thread.assertThread()
        // NaN when no interval covers the time.
        val current = getIntervalAt(time) ?: return Float.NaN
        val weather = current.weatherData
        interpolator.value = weather.temperature.value
        val next = current.next
        if (next != null) {
            // Fraction of the way through the current interval. Example: 10:00–11:00 at 10:15
            // gives alpha 0.25, a quarter of the way toward the next interval's temperature. With
            // no next interval the current temperature is returned.
            val alpha = (time - current.startMs).toFloat() / (current.endMs - current.startMs)
            interpolator.lerpFrom(next.weatherData.temperature, alpha)
        }
        return interpolator.value
    }

    /**
     * Creates forecast request for the main location id
     */
    fun createRequest(): WeatherRequest {
        App.mainThread().assertThread()
        // Throws when the location has no main id; callers such as requestUpdate check it first.
        val id: String = location.mainId
            ?: throw IllegalArgumentException("location.mainId is null")
        return createTask(id)
    }

    private fun createTask(locationId: String?): WeatherRequest {
        App.mainThread().assertThread()
        if (locationId == null) {
            throw IllegalArgumentException("locationId is null")
        }
        val result = WeatherManager.buildWeatherRequest(locationId, "forecast", locale)
        // The request time from setRequestTime goes on every request built here.
        result.loadTime = requestTime
        result.clientItem = location.clientItem
        return result
    }

    private fun requestUpdate() {
        // Runs from the weatherUpdated signal, so only on the main thread.
        App.mainThread().assertThread()
        if (location.mainId == null) return
        // Reads the cache again, starts a forecast load task and then hands the cache the current
        // request.
        startLoadTask()
        createLoadTask(false, -1L, false).start()
        val request = createRequest()
        thread.post { getCache().setRequest2(request) }
    }

    fun createLoadTask(manual: Boolean, delayMs: Long, background: Boolean): Task2 {
        App.mainThread().assertThread()
        val request = createRequest()
        // delayMs replaces the loadTime that createTask set from requestTime.
        request.loadTime = delayMs
        request.background = background
        request.fromCache = manual
        // Reuses a matching request already known to WeatherManager; only when there is none is a
        // new WeatherLoadTask built.
        var task = WeatherManager.findRequest(request.abstractId, "forecast", request.customUrl, location.weatherLocation.enabled)
        if (task == null) {
            task = WeatherLoadTask(request)
            task.forceLoad = location.weatherLocation.enabled
        }
        val compositeTask = CompositeTask()
        compositeTask.add(task)
        // The composite is returned unstarted; the caller starts it.
        return compositeTask
    }

    fun reload() {
        App.mainThread().assertThread()
        // Unlike requestUpdate, no main-id check is made, so createRequest throws when it is
        // missing.
        startLoadTask()
        val request = createRequest()
        thread.post { getCache().setRequest2(request) }
    }

    private fun startLoadTask() {
        App.mainThread().assertThread()
        // The finish callback clears loadTask; an earlier task still running is cancelled before
        // the new one replaces it.
        val task = ForecastLoadTask(this)
        task.onFinishCallbackFun = { loadTask = null }
        loadTask?.cancel()
        loadTask = task
        task.start()
    }

    private fun fillHours(grid: MutableList<Long>, count: Long, index: Long) {
        thread.assertThread()
        // Adds count copies of index, so each hour of an interval maps to that interval.
        for (i in 0 until count) {
            grid.add(index)
        }
    }

    private fun applyForecastRecord(record: WeatherCacheRecord) {
        thread.assertThread()
        val recordError = record.error
        // A record error is kept even when the record is not loaded.
        if (recordError != null) {
            error = recordError
        }
        // Throws ClassCastException if the record is not a ForecastWeatherEntry.
        val forecastRecord = record as ForecastWeatherEntry
        // An unloaded record changes nothing beyond the error.
        if (!forecastRecord.isLoaded) return
        provider = forecastRecord.providerId
        weatherPart = forecastRecord.getLink() ?: WeatherLink()
        updateTimestamp = record.recordTime
        intervals = forecastRecord.getIntervals()
        // Empty intervals are kept, and the ranges stay null, so indexAt finds nothing.
        if (getIntervals().isEmpty()) {
            severe("forecastIntervals are empty, skipped")
            return
        }
        baseTime = forecastRecord.getEndTime()
        val fi = getIntervals()[0]
        val li = getIntervals()[getIntervals().size - 1]
        // Ranges and the expiry timer are set only when both ends are non-zero; otherwise the
        // problem is reported and the ranges stay null.
        if (fi.startMs != 0L && li.endMs != 0L) {
            forecastRange = DateRange(fi.startMs, li.endMs)
            timeRange = DateRange(fi.startMs, li.endMs)
            updateTime = forecastRecord.getUpdateTime()
            scheduleExpiry()
            return
        }
        CrashReporter.report(IllegalStateException("ForecastWeather.updateWeather(), start or end time is missing"))
    }

    private fun applyNowcastingRecord(record: WeatherCacheRecord) {
        thread.assertThread()
        val nowcastingIntervals = (record as ForecastWeatherEntry).getIntervals()
        // No nowcasting intervals leave the forecast as it is.
        if (nowcastingIntervals.isEmpty()) return
        val fi = nowcastingIntervals[0]
        val li = nowcastingIntervals[nowcastingIntervals.size - 1]
        // Both ends are checked before any interval is touched.
        if (TimeUtil.isInvalid(fi.startMs) || TimeUtil.isInvalid(li.endMs)) {
            CrashReporter.report(IllegalStateException("ForecastWeather.fillNowcasting(), start or end time is missing"))
            return
        }
        source = record.providerId
        val currentWeather = location.weatherLocation.current
        val currentPart = currentWeather.weatherData.sky.precipitation
        var last: WeatherPeriod? = null
        for (interval in nowcastingIntervals) {
            val length = interval.endMs - interval.startMs
            // Each interval must be exactly 15 minutes and start where the previous one ended; the
            // first failure drops all of nowcasting. Earlier intervals may already hold copied
            // precipitation by then.
            if (length != 900000L) {
                CrashReporter.putString("start", TimeUtil.formatGmt(interval.startMs))
                CrashReporter.putString("end", TimeUtil.formatGmt(interval.endMs))
                CrashReporter.putLong("lengthMs", length)
                CrashReporter.report(IllegalStateException("Unexpected length of nowcasting interval, skipped"))
                return
            }
            // A reversed interval is only reported; the loop goes on.
            if (interval.startMs >= interval.endMs) {
                CrashReporter.putString("nowcasting.start", TimeUtil.formatGmtFull(interval.startMs))
                CrashReporter.putString("nowcasting.end", TimeUtil.formatGmtFull(interval.endMs))
                CrashReporter.report(IllegalStateException("nowcastingInterval, start > end"))
            }
            if (last != null && interval.startMs != last.endMs) {
                CrashReporter.putString("start", TimeUtil.formatGmt(interval.startMs))
                CrashReporter.putString("end", TimeUtil.formatGmt(interval.endMs))
                CrashReporter.putLong("lengthMs", length)
                CrashReporter.report(IllegalStateException("Nowcasting interval start does't match previous end"))
                return
            }
            val entry = interval.weatherData.sky.precipitation
            // intervals starting within an hour of the current weather take its value
            if (currentPart.isProvided() && !entry.isProvided() && interval.startMs - currentWeather.updateTime <= HOUR_MS) {
                entry.assign(currentPart)
            }
            last = interval
        }
        nowcastingRange = DateRange(fi.startMs, li.endMs)
        // The hour grid starts after this index, so nowcasting intervals get no grid entries.
        currentIndex = nowcastingIntervals.size - 1
        // With no valid forecast, nowcasting alone makes up the intervals and the time range.
        if (forecastRange == null) {
            timeRange = nowcastingRange
            intervals = nowcastingIntervals
            return
        }
        val merged = ArrayList<WeatherPeriod>(nowcastingIntervals)
        for (interval in getIntervals()) {
            // Forecast intervals that end before the nowcasting end are dropped.
            if (interval.endMs < li.endMs) continue
            // An interval overlapping the nowcasting end is copied and trimmed to start there.
            // Example: nowcasting ends 14:00; 13:30–14:30 becomes 14:00–14:30, 13:00–14:00 shrinks
            // to zero and is skipped, and 14:00–15:00 is kept unchanged.
            if (interval.startMs < li.endMs) {
                val trimmedInterval = WeatherPeriod(interval)
                trimmedInterval.requestId = "forecast"
                trimmedInterval.updateTime = getUpdateTime()
                trimmedInterval.startMs = li.endMs
                // The forecast range then starts at the nowcasting end, which is where hourIndex
                // counts from.
                forecastRange?.start = li.endMs
                if (trimmedInterval.startMs > trimmedInterval.endMs) {
                    CrashReporter.putString("trimmed.start", TimeUtil.formatGmtFull(trimmedInterval.startMs))
                    CrashReporter.putString("trimmed.end", TimeUtil.formatGmtFull(trimmedInterval.endMs))
                    CrashReporter.report(IllegalStateException("trimmedInterval, start > end"))
                } else if (trimmedInterval.startMs == trimmedInterval.endMs) {
                    continue
                }
                merged.add(trimmedInterval)
            } else {
                merged.add(interval)
            }
        }
        intervals = merged
    }

    private fun buildHourGrid() {
        thread.assertThread()
        val n = getIntervals().size
        // Skips the nowcasting intervals at the front of the list.
        val start = if (currentIndex == -1) 0 else currentIndex + 1
        if (getIntervals().isEmpty()) {
            return // no forecast
        }
        // Nothing follows the nowcasting intervals, so no grid is built.
        if (start >= getIntervals().size) {
            return
        }
        val grid = ArrayList<Long>()
        // The grid is assigned before it is filled, so an early return leaves a partial grid in
        // use.
        hourGrid = grid
        // Hour number of the first forecast interval, the grid origin; grid slot k holds hour now
        // + k.
        val now = Math.floorDiv(getIntervals()[start].startMs, HOUR_MS)
        // More than 500 intervals throws, after the empty grid is already assigned.
        if (n > 500 || n < 0) {
            throw IllegalStateException("forecastPointCount is too big, value=" + n)
        }
        for (i in start until n) {
            val interval = getIntervals()[i]
            val from = interval.startMs
            val to = interval.endMs
            // A reversed interval is reported and ends the build.
            if (from > to) {
                CrashReporter.putString("from", TimeUtil.formatGmtFull(from))
                CrashReporter.putString("to", TimeUtil.formatGmtFull(to))
                CrashReporter.report(IllegalStateException("forecast interval, from > to"))
                return
            }
            val hourStart = Math.floorDiv(from, HOUR_MS)
            val hourFinish = Math.floorDiv(to, HOUR_MS)
            // Hours covered by boundary hour numbers. Example: 15:00–18:00 gives 3 slots;
            // 14:00–14:30 gives 0 and takes no slot.
            val nhours = hourFinish - hourStart
            val hourIndex = hourStart - now
            // A gap or overlap makes the grid position differ from the interval's hour; this is
            // only reported, and the entries are still appended.
            if (hourIndex != grid.size.toLong()) {
                CrashReporter.putLong("expectedHourIndex", hourIndex)
                CrashReporter.putInt("grid.length", grid.size)
                CrashReporter.report(IllegalStateException("ForecastWeather.buildHourGrid(), index mismatched"))
            }
            // Intervals over 100 hours throw in debug builds; otherwise they are reported and left
            // out of the grid.
            if (nhours > 100L) {
                CrashReporter.putLong("nhours", nhours)
                CrashReporter.putString("from", TimeUtil.formatGmt(from))
                CrashReporter.putString("to", TimeUtil.formatGmt(to))
                CrashReporter.putString("location", location.toString())
                CrashReporter.putString("name", location.getCurrentInfo()?.name)
                val t = IllegalStateException("nhours is too big")
                if (CoreConfig.isDebug) {
                    throw t
                }
                CrashReporter.report(t)
                continue
            }
            fillHours(grid, nhours, i.toLong())
        }
    }

    private fun scheduleExpiry() {
        thread.assertThread()
        // Clears the expired flag and stops any earlier timer before a new schedule.
        setExpired(false)
        timer.stop()
        if (getUpdateTime() != 0L) {
            // Age in whole seconds since the update.
            val age = ((TimeUtil.now() - getUpdateTime()) / 1000.0f).toLong()
            // An update time in the future schedules nothing, so the forecast stays unexpired.
            if (age >= 0L) {
                // the forecast expires 14 hours after its update time
                val delay = (50400L - age) * 1000
                // Example: updated 10 hours ago gives age 36000 s and a delay of 14400000 ms, so
                // the timer fires after 4 hours plus the extra second. Older than 14 hours expires
                // at once.
                if (delay < 0L) {
                    setExpired(true)
                    return
                }
                timer.delay = delay + 1000L
                timer.setRepeats(1)
                timer.start()
            }
        }
    }

    private fun onLoadTaskFinish(task: ForecastLoadTask) {
        thread.assertThread()
        // While JSON drives the data, load results are dropped.
        if (json != null) return
        reset()
        // With neither record the state stays empty, but listeners are still told.
        if (task.getNowcastingRecord() == null && task.getForecastRecord() == null) {
            val event = DeltaEvent(Event.CHANGE, Any())
            changeEvent.dispatch(event)
            return
        }
        val forecastRecord = task.getForecastRecord()
        if (forecastRecord != null) {
            // Forecast goes first: the nowcasting merge reads its intervals and range.
            applyForecastRecord(forecastRecord)
        }
        if (json == null) {
            val nowcastingRecord = task.getNowcastingRecord()
            if (nowcastingRecord != null) {
                applyNowcastingRecord(nowcastingRecord)
            }
        }
        if (task.getForecastRecord() != null) {
            // The grid is built only with a forecast record; after a nowcasting-only result it
            // stays null.
            buildHourGrid()
        }
        val event = DeltaEvent(Event.CHANGE, Any())
        changeEvent.dispatch(event)
    }

    private fun onCacheChange(event: Event) {
        App.mainThread().assertThread()
        val cacheEvent = event as WeatherCacheChangeEvent
        val requestId = cacheEvent.requestId
        // Events that arrive after dispose, or while there is no main id, are ignored.
        if (stopped || location.mainId == null) {
            return
        }
        // Captured now, since the callback below may run later.
        val resolvedId = location.resolvedId
        WeatherManager.requestWeather("forecast") { record: WeatherCacheRecord? ->
            if (requestId == "forecast"
                && (resolvedId == cacheEvent.locationId || record?.locationId == cacheEvent.locationId)
            ) {
                /**
                 * Reloads only for forecast cache changes matching this location, by resolved id
                 * or by the record's location id.
                 */
                startLoadTask()
            }
        }
    }

    private fun onNewTask(event: Event) {
        App.mainThread().assertThread()
        if (stopped || location.mainId == null) {
            return
        }
        // Assumes each NewTask on this signal carries a WeatherLoadTask; anything else throws.
        val task = (event as NewTask).task as WeatherLoadTask
        val request = task.request
        val requestId = request.requestId
        val info = location.resolvedInfo
        // Only forecast requests for this location's resolved id are passed on.
        if (info?.id == request.resolvedId && requestId == "forecast") {
            taskEvent.dispatch(NewTask(task))
        }
    }

    private fun registerListeners() {
        // Each signal added here has a matching removal in unregisterListeners.
        WeatherManager.loadTaskEvents.add(taskListener)
        WeatherManager.cache.changeSignal.add(cacheListener)
        WeatherManager.weatherUpdated.add(updateListener)
    }

    private fun unregisterListeners() {
        val task = loadTask
        // Cancelled on the main thread, where startLoadTask sets it.
        if (task != null) {
            task.cancel()
            loadTask = null
        }
        WeatherManager.loadTaskEvents.remove(taskListener)
        WeatherManager.cache.changeSignal.remove(cacheListener)
        WeatherManager.weatherUpdated.remove(updateListener)
    }

    /**
     * Loads the forecast record and, when the provider supports it, the nowcasting record from the weather cache.
     */
    class ForecastLoadTask(private val host: ForecastWeather) : CompositeTask() {
        /**
         * Stores a clone of each child task's record, so the host reads these rather than the
         * cache load task's own record.
         */
        private var forecastRecord: WeatherCacheRecord? = null
        private var nowcastingRecord: WeatherCacheRecord? = null

        val location: LocationSelector
            get() = host.location

        private val currentProviderId: String?
            get() = WeatherManager.resolveProviderId(host.location.mainId, "current")

        private val forecastProviderId: String?
            get() = WeatherManager.resolveProviderId(location.mainId, "forecast")

        fun getForecastRecord(): WeatherCacheRecord? {
            return forecastRecord
        }

        fun getNowcastingRecord(): WeatherCacheRecord? {
            return nowcastingRecord
        }

        override fun doFinish(e: TaskEvent) {
            // Failed or cancelled runs are ignored; results move to the host's location thread.
            if (isSuccess) {
                host.thread.post { applyResult() }
            }
        }

        private fun applyResult() {
            // A task disposed before the posted step runs leaves the host untouched.
            if (isDisposed) return
            host.onLoadTaskFinish(this)
        }

        override fun doInit() {
            super.doInit()
            // With JSON set on the host no children are added, so the task finishes with both
            // records null.
            if (host.getJson() == null) {
                // createRequest asserts the main thread, so init must run there.
                val request = host.createRequest()
                val cacheLoadTask = WeatherCacheLoadTask(request)
                cacheLoadTask.forceLoad = location.weatherLocation.enabled
                cacheLoadTask.onFinishCallbackFun = {
                    forecastRecord = cacheLoadTask.record?.clone() as WeatherCacheRecord?
                }
                add(cacheLoadTask)
                // Nowcasting is loaded only for a "foreca-nowcasting" current provider or a
                // "foreca" forecast provider.
                if (currentProviderId == "foreca-nowcasting" || forecastProviderId == "foreca") {
                    // Built with the host's locale and main id, like the forecast request.
                    val nowcastingRequest = WeatherManager.buildWeatherRequest(host.location.mainId, "nowcasting", host.locale)
                    nowcastingRequest.clientItem = location.clientItem
                    nowcastingRequest.clientItem = location.clientItem
                    val nowcastingLoadTask = WeatherCacheLoadTask(nowcastingRequest)
                    nowcastingLoadTask.forceLoad = location.weatherLocation.enabled
                    nowcastingLoadTask.onFinishCallbackFun = {
                        nowcastingRecord = nowcastingLoadTask.record?.clone() as WeatherCacheRecord?
                    }
                    add(nowcastingLoadTask)
                }
            }
        }
    }

    companion object {
        // Whole hours since the epoch, the grid's unit.
        private const val HOUR_MS = 3600000L
    }
}
