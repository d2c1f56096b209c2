/*
 * Keeps one location's weather fresh by deciding when to load it. Each trigger (a new request,
 * start of running, timer tick, finished load, connectivity, screen-on, internet-access change)
 * calls validate2. validate2 either joins a load WeatherManager already has or reads the cache
 * record, whose download time, expiry and error decide between loading now and arming the timer.
 * State is touched on the main thread; setRequest2 and setRunningAsync post there, while dispose
 * runs on the location's thread. Retry delays grow with retryCount through per-error interval
 * tables.
 */
package yo.core.location.weather

import kotlin.math.max
import rs.core.App
import rs.core.event.ObjectEventListener
import rs.core.mpLog
import rs.core.net.NetworkMonitor
import rs.core.net.NetworkState
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.core.system.ScreenStateMonitor
import rs.core.task.TaskEvent
import rs.core.thread.ThreadHost
import rs.core.time.RsTimer
import rs.core.time.TimeUtil
import yo.core.location.LocationSelector
import yo.core.weather.WeatherManager
import yo.core.weather.WeatherRequest
import yo.core.weather.WeatherLoadTask
import yo.core.weather.cache.WeatherCacheLoadTask
import yo.core.weather.cache.WeatherCacheRecord

/**
 * Starts idle: nothing happens until setRunningAsync(true) and setRequest2 have both been
 * delivered on the main thread, in either order, since validate2 returns early without running or
 * without a request.
 */
class WeatherUpdater(
    private val location: LocationSelector
) {
    /**
     * Name for debug log.
     */
    var name: String? = null

    private var createdTime = App.currentTimeMs()

    /**
     * Copied into request.forceLoad on every sendRequest2, and together with the home location
     * being selected it routes a finished cache read through WeatherManager.requestWeather instead
     * of straight scheduling.
     */
    @JvmField
    var forceUpdate = false
    /**
     * Counts WeatherLoadTasks started by sendRequest2; it is never reset.
     */
    private var requestCount = 0L

    /**
     * Set by dispose before its posted stop runs, so setRunningIfActive ignores any
     * setRunningAsync still queued behind it.
     */
    private var disposed = false

    /**
     * Gate for validate2 and onBestWeatherRecordReady; while false, triggers and late cache
     * results are ignored.
     */
    private var running = false
    private var useTimer = true

    /**
     * Only replaced in setRequestInternal; validate2 checks isInitialized before use, but
     * scheduling paths assume it is set.
     */
    private lateinit var request: WeatherRequest
    /**
     * Non-null while a weather load this updater waits on is in flight, either started here or
     * joined from WeatherManager; validate2 does nothing more until the finish listener clears it.
     */
    private var weatherLoadTask: WeatherLoadTask? = null
    /**
     * Non-null while the cache read is running; validate2 does not start a second one meanwhile.
     */
    private var cacheLoadTask: WeatherCacheLoadTask? = null

    private var networkAvailable = false

    /**
     * Recent log lines kept for the crash report; validate2 clears it whenever a new 5-second
     * loop-check window starts, so it holds only the current window.
     */
    private var logBuffer = ""

    private val locationHandle: ThreadHost = location.threadController

    /**
     * Created on first use; the 1000 ms given here is replaced by the computed delay before every
     * start.
     */
    private val timer by lazy { createTimer() }

    /**
     * Indicates whether this time updater is enabled or not.
     */
    private var enabled = true

    /**
     * Runs when a joined or started WeatherLoadTask finishes; it detaches itself first so a reused
     * task cannot call it twice.
     */
    private val taskFinishListener: ObjectEventListener<Any?> = ObjectEventListener<Any?> { it ->
        App.mainThread().assertThread()
        val task = it as TaskEvent
        if (debug) {
            log("WeatherUpdater.onWeatherTaskFinish(), name=${name}, request...\n${request}")
        }
        val e = task.task as WeatherLoadTask
        e.onFinishSignal.remove(taskFinishListener)
        weatherLoadTask = null
        // A cancelled load leaves the retry state untouched and simply re-checks.
        if (e.isCancelled) {
            if (debug) {
                log("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()")
            }
            validate2()
            return@ObjectEventListener
        }
        var errorId: String? = null
        val error = e.error
        if (error != null) {
            errorId = error.id
            log("errorId=$errorId")
        }
        val errorSource = toErrorSource(errorId)

        // Every error except "no connection" while enabled counts as a retry; a change of error
        // kind restarts the count. Example: host, host, any-error gives retryCount 1, 2, then 1.
        if (errorSource != -1 && (errorSource != 2 || !enabled)) {
            if (lastErrorSource != errorSource) {
                retryCount = 0
            }
            retryCount++
        }
        else {
            retryCount = 0
        }
        lastErrorSource = errorSource
        // For "no connection" no re-check is made here; the next connectivity, internet-access,
        // screen-on or timer event triggers it.
        if (errorSource != 2) {
            if (debug && errorSource != -1) {
                log("WeatherUpdater.onWeatherTaskFinish(), errorSource=${errorSource}")
            }
            validate2()
        }
    }
    /**
     * Number of consecutive failures of lastErrorSource; picks the delay index in
     * scheduleFromRecord.
     */
    private var retryCount = 0
    /**
     * Error kind from toErrorSource for the last finished load or cached error; -1 means none.
     */
    private var lastErrorSource = -1
    /**
     * Start of the current 5-second window in which validate2 calls are counted.
     */
    private var infiniteLoopCheckStart = 0L
    /**
     * Calls left in the window; reaching 0 reports the updater state and may throw.
     */
    private var infiniteLoopCounter = 50

    /**
     * Delay table in seconds for errors other than host errors; replaced through setIntervals.
     */
    private var currentIntervals = defaultIntervals

    private fun createTimer(): RsTimer {
        return RsTimer(1000)
    }

    /**
     * On a timer tick validate2 stops the timer and re-reads the cache, which arms the next tick
     * or starts a load.
     */
    private val timerTickListener = ObjectEventListener<Any?> {
        if (debug) {
            val name = name
            log("WeatherUpdater.tick(), name=${name}")
        }
        App.mainThread().assertThread()
        validate2()
    }

    /**
     * While disabled every event forces a re-check with a fresh retry count; while enabled only a
     * real change of connection state counts, and reconnecting resets the retries so the next
     * failure waits the shortest interval.
     */
    private fun onConnectivityAction() {
        if (!enabled) {
            retryCount = 0
            if (debug) {
                log("WeatherUpdater.onConnectivityAction(), not supported")
            }
            validate2()
            return
        }
        if (networkAvailable == NetworkMonitor.isConnected()) {
            return
        }
        networkAvailable = NetworkMonitor.isConnected()
        if (networkAvailable) {
            retryCount = 0
        }
        log("WeatherUpdater.onConnectivityAction(), end")
        validate2()
    }

    private val connectivityAction = { -> onConnectivityAction() }

    private fun onScreenOn2() {
        if (debug) {
            log("WeatherUpdater, onScreenOn()")
        }
        validate2()
    }

    private val screenOnAction = { -> onScreenOn2()  }

    private val internetAccessListener = ObjectEventListener<Any?> {
        log("WeatherUpdater.onInternetAccessLockChange()")
        validate2()
    }


    /**
     * Writes to the platform log and also appends a timestamped line, milliseconds after the dot,
     * to logBuffer.
     */
    private fun log(s: String) {
        mpLog(s)
        val ms = TimeUtil.nowMs()
        val s1 = "${TimeUtil.formatTime(ms)}.${ms % 1000} ${s}\n"
        logBuffer += s1
    }

    /**
     * Always starts a new load and attaches the finish listener, so validate2 waits for it rather
     * than starting another.
     */
    private fun sendRequest2() {
        App.mainThread().assertThread()
        if (debug) {
            log("WeatherUpdater.sendRequest(), name=${name}, request...\n${request}, retryCount=$retryCount")
        }
        requestCount++
        request.forceLoad = forceUpdate
        request.clientItem = location.clientItem
        val task = WeatherLoadTask(request)

        // The task's own forceLoad follows the weather location's enabled flag, independent of
        // request.forceLoad above.
        task.forceLoad = location.weatherLocation.enabled
        task.name = task.name + ", from WeatherUpdater.sendRequest()"
        weatherLoadTask = task
        task.onFinishSignal.add(taskFinishListener)
        task.start()
    }

    private fun setRunningIfActive(b: Boolean) {
        if (disposed) {
            return
        }
        setRunning(b)
    }

    /**
     * Subscribes to the timer, connectivity, screen and internet-access events when starting and
     * drops them all when stopping; repeated calls with the same value do nothing.
     */
    private fun setRunning(b: Boolean) {
        App.mainThread().assertThread()
        if (debug) {
            val name = name
            log("WeatherUpdater.validate(), run(), b=$b, name=${name}")
        }
        if (running == b) {
            return
        }
        running = b

        // Going stopped also stops a pending timer so no tick arrives after setRunning(false).
        if (b && useTimer) {
            val t = timer
            t.tickEvent.add(timerTickListener)
        }
        else {
            val timer = timer
            timer.stop()
            if (timer.tickEvent.has(timerTickListener)) {
                timer.tickEvent.remove(timerTickListener)
            }
        }

        if (b) {
            NetworkMonitor.events.add(connectivityAction)
            ScreenStateMonitor.screenEvent.add(screenOnAction)
            networkAvailable = NetworkMonitor.isConnected()
            // When disabled the network is treated as available, matching setEnabled.
            if (!enabled) {
                networkAvailable = true
            }
            NetworkState.instance.changes.add(internetAccessListener)
            validate2()
        }
        else {
            NetworkMonitor.events.remove(connectivityAction)
            ScreenStateMonitor.screenEvent.remove(screenOnAction)
            NetworkState.instance.changes.remove(internetAccessListener)
        }
    }

    /**
     * Keeps retry counters across a re-sent request for the same location, provider and station,
     * so repeated requests do not shorten backoff.
     */
    private fun setRequestInternal(inputRequest: WeatherRequest) {
        if (this::request.isInitialized) {
            val old = request
            // a request for another location, provider or station restarts the retry and loop counters
            if (!(old.getAbstractId() == inputRequest.getAbstractId() && old.getServerUrl() == inputRequest.getServerUrl() && old.getStationId() == inputRequest.getStationId())) {
                retryCount = 0
                infiniteLoopCheckStart = App.currentTimeMs()
                infiniteLoopCounter = 50
                if (debug) {
                    log("setRequest(), inifiniteLoopCheckStart=${TimeUtil.timeToString(infiniteLoopCheckStart)}, infiniteLoopCounter=${infiniteLoopCounter}")
                }
            }
        }

        request = inputRequest
        if (debug) {
            log("WeatherUpdater.setRequest(), main thread, locationId=${inputRequest.getAbstractId()}")
        }

        validate2()
    }

    /**
     * Order matters: loop guard first, then bail out while offline, without a request or while a
     * load or cache read is in flight, then join an existing load or start a cache read whose
     * result schedules the next step.
     */
    private fun validate2() {
        if (!running) {
            return
        }
        App.mainThread().assertThread()
        val ms = App.currentTimeMs()
        val t = ms - infiniteLoopCheckStart
        // A gap over 5 s, or a clock moving backwards, opens a new window with 50 calls.
        if (t > 5000 || t < 0) {
            if (debug) {
                log("infiniteLoopCheckStart reset, name=$name")
            }

            infiniteLoopCheckStart = ms
            infiniteLoopCounter = 50
            logBuffer = ""
        }
        else {
            val c = --infiniteLoopCounter
            if (debug) {
                log("c=${c}, inifiniteLoopCheckStart=${TimeUtil.timeToString(infiniteLoopCheckStart)}, ms=${ms}")
            }
            //bug check
            if (infiniteLoopCounter == 0) {
                CrashReporter.setString("name", name)
                CrashReporter.setString("request", "${request}")
                CrashReporter.setString("inifiniteLoopCheckStart", "${TimeUtil.timeToString(infiniteLoopCheckStart)}")
                CrashReporter.setString("currentTime", "${TimeUtil.timeToString(ms)}")
                var l = logBuffer
                // Keeps only the last 1018 characters with a "[cut]" prefix. Example: a
                // 3000-character buffer yields substring 1982 to 3000.
                if (l.length > 1018) {
                    val last = max(0, l.length - 1018)
                    l = l.substring(last, last + 1018)
                    l = "[cut]${l}"
                }
                CrashReporter.setString("loopLog", "${l}")
                if (DeviceInfo.isAvailable() && DeviceInfo.getSdkVersion() > 25) {
                    throw IllegalStateException("Infinite loop")
                }
            }
        }

        if (debug) {
            val s = "WeatherUpdater.validate(), name=${name}, running=${running}, name=${name}, weatherLoadTask=${weatherLoadTask}"
            log(s)
        }

        if (!running) {
            if (debug) {
                log("skip a")
            }
            return
        }

        // While offline nothing is scheduled; the connectivity and internet-access listeners call
        // back in when that changes.
        val offline = NetworkState.isOffline()

        if (!offline) {
            if (!this::request.isInitialized) {
                return
            }


            if (debug) {
                val msg = "validate(), request...\n${request}"
                log(msg)
            }
            val abstractId = request.getAbstractId()
            // Stopped before any branch so a timer armed earlier cannot fire while a load or cache
            // read is pending.
            timer.stop()

            if (weatherLoadTask != null) {
                if (debug) {
                    log("skip d")
                }
                return
            }
            if (cacheLoadTask != null) {
                return
            }

            // Joining a matching load already running in WeatherManager avoids a duplicate
            // download.
            val e: WeatherLoadTask? = WeatherManager.findRequest(abstractId, request.requestId, request.customUrl, location.weatherLocation.enabled)
            if (e == null) {
                val task = WeatherCacheLoadTask(request)
                task.forceLoad = location.weatherLocation.enabled
                task.onFinishCallbackFun = this::onCacheRecordLoadFinish
                cacheLoadTask = task
                task.start()
                return
            }
            if (e.isFinished()) {
                throw IllegalStateException("Task is already finished")
            }
            if (!e.onFinishSignal.has(taskFinishListener)) {
                e.onFinishSignal.add(taskFinishListener)
            }
            weatherLoadTask = e
            if (debug) {
                log("skip e")
            }
            return
        }
    }

    /**
     * Turns a cached record into the next download time, or loads at once. A record without
     * downloadTime leaves nextDownloadGmt at 0, which finishSchedule treats as "load now".
     */
    private fun scheduleFromRecord(record: WeatherCacheRecord) {
        val now = TimeUtil.gmtNow()
        var nextDownloadGmt = 0L
        var downloadGmt = 0L
        if (debug) {
            log("record.downloadTime()=${record.downloadTime}")
        }

        request.setLoaded(false)
        if (record.downloadTime == null) {
            val error = record.error
            if (error != null) {
                CrashReporter.setString("error", error.toString())
                throw IllegalStateException("record.downloadTime is null, but error is not")
            }
        }

        if (record.downloadTime != null) {
            val expireAge = record.expireAge
            val cacheProviderId = record.providerId
            val cacheStationId = record.stationId
            // A record from another provider, or from another station when the request names one,
            // cannot be reused, so it loads immediately.
            if (cacheProviderId != request.getServerUrl() || request.getStationId() != null && cacheStationId != request.getStationId()) {
                if (debug) {
                    log("before sendRequest(), cacheProviderId=${cacheProviderId}, request.getServerUrl()=${request.getServerUrl()}, cacheStationId=${cacheStationId}, request.stationId=${request.getStationId()}")
                }
                request.setLoaded(true)
                sendRequest2()
                return
            }

            downloadGmt = record.downloadGmt
            // A zero download time counts as just downloaded, so an error still backs off from
            // now.
            if (downloadGmt == 0L) {
                downloadGmt = TimeUtil.gmtNow()
            }

            val error = record.error
            if (error != null) {
                val errorSource = toErrorSource(error.id)
                if (lastErrorSource != errorSource) {
                    retryCount = 0
                    lastErrorSource = errorSource
                }
                // The delay in seconds is intervals[retryCount - 1], clamped to the last entry, or
                // intervals[0] when retryCount is 0. Example: host error, retryCount 3 gives
                // hostErrorIntervals[2] = 5 s; retryCount 10 clamps to index 6, 300 s.
                val intervals = if (errorSource == 1) hostErrorIntervals else currentIntervals
                var delay = intervals[0]
                if (retryCount != 0) {
                    var i = retryCount - 1
                    if (i > intervals.size - 1) {
                        i = intervals.size - 1
                    }
                    delay = intervals[i]
                }
                nextDownloadGmt = downloadGmt + delay * 1000L
            } else {
                // A download time in the future cannot be trusted, so it loads now instead of
                // waiting.
                if (downloadGmt > now) {
                    request.setLoaded(true)
                    sendRequest2()
                    return
                }
                // Without error the record stays valid for expireAge seconds after download.
                nextDownloadGmt = downloadGmt + expireAge * 1000
            }
        }

        finishSchedule(nextDownloadGmt, downloadGmt, now, record)
    }

    /**
     * Loads now when there is no next time or it has already passed; otherwise arms the timer for
     * the remaining milliseconds, whose tick re-enters validate2.
     */
    private fun finishSchedule(nextDownloadGmt: Long, downloadGmt: Long, now: Long, record: WeatherCacheRecord) {
        if (nextDownloadGmt == 0L) {
            if (debug) {
                log("WeatherUpdater.validate(), nextDownloadGmt is null, before sendRequest()")
            }
            sendRequest2()
            return
        }

        val delay = nextDownloadGmt - now
        if (debug) {
            val s = "WeatherUpdater.validate(), name=${name}, delay=${delay / 1000 / 60} min, delay=${delay}, nextDownloadGmt=${TimeUtil.timeToString(nextDownloadGmt)}, gmt=${TimeUtil.gmtToString(TimeUtil.gmtNow())}, downloadTime=${TimeUtil.timeToString(downloadGmt)}, downloadTimeText=${record.downloadTime}, httpCacheAgeSec=${0}"
            log(s)
        }
        if (delay <= 0) {
            if (debug) {
                log("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=${delay}")
            }
            request.setLoaded(true)
            sendRequest2()
            return
        }

        if (useTimer) {
            val t = timer
            t.delay = delay
            t.start()
        }
    }

    /**
     * 0 - any error
     * 1 - when service host error
     * 2 - when no connection
     * -1 - no error
     */
    private fun toErrorSource(errorId: String?): Int {
        // Maps an error id to a kind that selects retry behaviour: host errors use
        // hostErrorIntervals, "no connection" waits for connectivity.
        if (errorId == null) {
            return -1
        }
        return if (errorId == "java.net.UnknownHostException") {
            1
        }
        else if (errorId == "noConnection") {
            2
        }
        else {
            0
        }
    }

    /**
     * Prefers the second record only when it is marked updated; otherwise it uses the cached one.
     */
    private fun onBestWeatherRecordReady(e1: WeatherCacheRecord?, e2: WeatherCacheRecord?) {
        if (!running) {
            return
        }
        var bestWeatherRecord = e1
        if (e2 != null && e2.isUpdated) {
            bestWeatherRecord = e2
        }

        if (bestWeatherRecord == null) {
            log("WeatherUpdater, best-record is null")
            sendRequest2()
            return
        }

        val gmtNow = TimeUtil.gmtNow()
        if (debug) {
            log("WeatherUpdater.OnBestWeatherRecordReady(), bestWeatherRecord=${bestWeatherRecord}")
        }
        val downloadGmt = bestWeatherRecord.downloadGmt
        var nextDownloadGmt = downloadGmt + bestWeatherRecord.expireAge * 1000

        var updated = bestWeatherRecord.isUpdated
        if (debug) {
            log("updated=${updated}, downloadDelay=${request.loadTime}")
        }

        // A record not marked updated still counts as fresh while now is within request.loadTime
        // milliseconds of its download.
        if (!updated) {
            if (request.loadTime != 0L) {
                if (!TimeUtil.isNaN(downloadGmt)) {
                    nextDownloadGmt = downloadGmt + request.loadTime
                    if (gmtNow < nextDownloadGmt) {
                        updated = true
                        log("WeatherUpdater, updated is true because of downloadDelay")
                    }
                }
            }
        }

        // A stale record goes through the normal cache schedule, which may load at once.
        if (!updated) {
            scheduleFromRecord(bestWeatherRecord)
            return
        }

        if (downloadGmt == 0L) {
            throw IllegalStateException("downloadGmt is NaN")
        }

        var delay = nextDownloadGmt - gmtNow
        log("WeatherUpdate, Deferring because bestWeatherRecord is updated, delay=${delay / 1000} sec, bestWeatherRecord.locationId=${bestWeatherRecord.locationId}")

        // A negative delay is reported and replaced by 5 minutes only in debug mode; otherwise the
        // timer gets the negative value as is.
        if (debug && delay < 0) {
            CrashReporter.setLong("delay", delay)
            CrashReporter.setString("gmtNow", TimeUtil.timeToString(gmtNow))
            CrashReporter.setString("downloadGmt", TimeUtil.timeToString(downloadGmt))
            CrashReporter.setString("nextDownloadGmt", TimeUtil.timeToString(nextDownloadGmt))
            CrashReporter.setLong("bestWeatherRecord.getExpireAgeSec()", bestWeatherRecord.expireAgeSec)
            CrashReporter.recordException(IllegalStateException("WeatherUpdater, delay < 0"))
            delay = 5 * 60 * 1000
        }

        if (useTimer) {
            val t = timer
            t.delay = delay
            t.start()
        }
    }

    /**
     * Callback of the cache read started by validate2; always clears cacheLoadTask when it is the
     * current read so validate2 can run again.
     */
    private fun onCacheRecordLoadFinish(value: TaskEvent) {
        val task = value.task as WeatherCacheLoadTask
        if (cacheLoadTask === task) {
            cacheLoadTask = null
        }
        // A request set while this load ran was skipped as busy; its own load starts now.
        if (task.request !== request) {
            validate2()
            return
        }
        val record = task.record
        if (debug) {
            val cacheProviderId = if (record != null) record.providerId else null
            val msg = "WeatherUpdater.OnCacheRecordReady(), record.providerId=${cacheProviderId}, request.getServerUrl()=${request.getServerUrl()}"
            log(msg)
        }
        // With the home location selected and forceUpdate on, the decision waits for
        // WeatherManager's record for this request id.
        if (location.isHomeSelectedNow() && forceUpdate) {
            location.getLocationManager()

            val serverUrl = request.getServerUrl()
            if (debug) {
                log("WeatherUpdater.OnCacheRecordReady(), before findBestTransientWeatherRecord()")
            }

            WeatherManager.requestWeather(request.requestId) {
                onBestWeatherRecordReady(record, it)
            }
            return
        }
        // No cached record at all means nothing to schedule from, so it loads now.
        if (record == null) {
            sendRequest2()
            return
        }
        scheduleFromRecord(record)
    }

    /**
     * Indicates that if this time updater is enabled or not.
     */
    fun setEnabled(value: Boolean) {
        App.mainThread().assertThread()
        if (enabled == value) {
            return
        }
        enabled = value
        // Disabling treats the network as available, so connectivity checks stop blocking.
        networkAvailable = if (enabled) NetworkMonitor.isConnected() else true
    }

    /**
     * Posted to the main thread and ignored after dispose.
     */
    fun setRunningAsync(z: Boolean) {
        App.mainThread().post {
            setRunningIfActive(z)
        }
    }

    /**
     * Posted to the main thread, where the new request is stored and validate2 runs.
     */
    fun setRequest2(inputRequest: WeatherRequest) {
        App.mainThread().post {
            setRequestInternal(inputRequest)
        }
    }

    fun setIntervals(intervals: IntArray) {
        App.mainThread().assertThread()
        // Takes effect at the next scheduled delay; the array is used without copying here.
        currentIntervals = intervals
    }

    /**
     * Must be called on the location's thread; the stop and listener removal run later on the main
     * thread, after any earlier posted calls.
     */
    fun dispose() {
        locationHandle.assertThread()
        disposed = true
        App.mainThread().post {
            setRunning(false)
            weatherLoadTask?.let {
                it.onFinishSignal.remove(taskFinishListener)
                weatherLoadTask = null
            }
        }
        if (debug) {
            log("WeatherUpdater.dispose(), name=${name}")
        }
    }

    companion object {
        @JvmField
        var debug = false
        /**
         * Seconds between retries after a host-lookup failure, indexed by retryCount minus one.
         */
        private val hostErrorIntervals = intArrayOf(1, 1, 5, 10, 20, 60, 5 * 60)
        /**
         * Default seconds between retries for other errors, indexed the same way.
         */
        private val defaultIntervals = intArrayOf(5, 10, 60, 5 * 60, 15 * 60, 30 * 60)
        @JvmField
        var intervals = intArrayOf(5 * 60, 10 * 60, 15 * 60, 30 * 60)
        @JvmField
        var longIntervals = intArrayOf(10 * 60, 20 * 60, 40 * 60)
    }
}
