/*
 * Makes sure the weather for one WeatherRequest is current. If WeatherManager already has an
 * equivalent task, this task joins it; otherwise it loads the cache record and downloads only when
 * that record is stale, carries an error, or the request demands an update. Control runs from
 * doStart to either attachToPendingTask or loadCacheRecord, then to onCacheRecordReady and
 * downloadWeather2. The task ends through done or errorFinish, called from the cache check, the
 * download or pending-task finish listeners, or the timeout timer. doFinish removes every
 * listener, and only tasks that did not join another report to WeatherManager.onWeatherTaskFinish.
 */
package yo.core.weather

import rs.core.App
import rs.core.RsError
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.net.NetworkMonitor
import rs.core.p
import rs.core.service.CrashReporter
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.time.RsTimer
import rs.core.time.TimeUtil
import yo.core.weather.cache.WeatherCacheLoadTask
import yo.core.weather.cache.WeatherCacheRecord

open class WeatherLoadTask(val request: WeatherRequest) : Task2() {
    /**
     * Non-null only while this task mirrors another task's progress and result instead of doing
     * its own work.
     */
    private var pendingTask: WeatherLoadTask? = null
    var downloadTask: WeatherDownloadTask? = null
        private set
    var forceLoad = false
    /**
     * Set to true only after a download finished without an error; a joined task leaves it false.
     */
    var downloaded = false
    set;
    private var cacheRecord: WeatherCacheRecord? = null
    private var timeoutMs = 0L
    /**
     * Built on first use with the timeoutMs current at that moment, so a later setTimeoutMs does
     * not change the period of an existing timer.
     */
    private val timeoutTimer: RsTimer by lazy { createTimeoutTimer() }

    init {
        threadController = App.threadController;
        name = "WeatherLoadTask, request=" + request.requestId
        label = LocalizedStrings.translate("Updating weather")
        // A missing clientItem is only reported to the crash reporter; construction still goes on.
        if (request.clientItem == null) {
            CrashReporter.setString("request", "" + request)
            CrashReporter.recordException(IllegalStateException("clientItem missing"));
        }
    }

    /**
     * Zero, the default, means no timeout is ever started.
     */
    fun setTimeoutMs(value: Long) {
        log("setTimeoutMs($value)")
        timeoutMs = value
    }

    override fun doNeed():Boolean {
        // Work is needed for a forced update, when no cache record exists, when the record is
        // older than lastUpdated, or when it holds an error.
        if(request.isUpdated) return true
        val cache = WeatherManager.cache
        val record = cache.findRecord(request, false)
        if(record == null) return true
        val res = !record.isUpdatedSince(request.lastUpdated) || record.error != null
        return res
    }

    override fun doStart() {
        App.threadController.checkThread();

        // A task that joins another is never passed to addLoadTask, which is why doFinish skips
        // onWeatherTaskFinish for it.
        if (attachToPendingTask()) return;

        log("doStart: starting cache record load task");
        WeatherManager.addLoadTask(this);
        loadCacheRecord()
    }

    private fun attachToPendingTask():Boolean {
        val task = WeatherManager.findRequest(request.abstractId, request.requestId, request.customUrl, forceLoad)
        if (task != null) {
            log("doStart: found a pending task " + task)
            // An updating request does not wait on a non-updating one: the old task is cancelled
            // and this one goes on to run its own load.
            if (request.isUpdated && !task.request.isUpdated) {
                task.cancel()
                log("doStart: cancelling a pending task")
            } else {
                // Restarting the timer makes waiting on the other task time out as well.
                if (timeoutMs != 0L) {
                    resetTimeout()
                }
                pendingTask = task
                task.onProgressSignal.add(progressListener)
                task.onFinishSignal.add(pendingFinishListener)
                log("doStart: waiting for pending task to finish")
                return true
            }
        }
        return false
    }

    private fun downloadWeather2() {

        p("WeatherLoadTask.downloadWeather(), request=" + request)
        if (timeoutMs != 0L) resetTimeout()

        // The local copy and the property refer to the same task, so doFinish can detach its
        // listeners later.
        val downloadTask = WeatherDownloadTask(request)
        downloadTask.name = "WeatherDownloadTask from WeatherLoadTask, requestId=" + request.requestId
        downloadTask.onProgressSignal.add(downloadProgressListener);
        downloadTask.onFinishSignal.add(downloadFinishListener)
        this.downloadTask = downloadTask;
        downloadTask.start()
    }

    private fun loadCacheRecord() {
        val loadTask = WeatherCacheLoadTask(request)
        loadTask.forceLoad = forceLoad;
        // If this task was cancelled while the cache load ran, the record is ignored and no
        // download starts.
        loadTask.onFinishCallbackFun = {
            if (!isCancelled) {
                onCacheRecordReady(loadTask.record)
            }
        }
        loadTask.start()
    }

    private fun onCacheRecordReady(record: WeatherCacheRecord?) {
        log("onCacheRecordReady: record=" + record)
        var updated = false
        if (record != null) {
            // loadTime stretches freshness from the record's own time. For example, with
            // recordTime at 10:00:00 and loadTime 600000, the record counts as updated until
            // 10:10:00.
            updated = record.isUpdatedSince(request.lastUpdated)
            if (!updated && request.loadTime != 0L) {
                val recordTime = record.recordTime;
                if (!TimeUtil.isUndefined(recordTime)) {
                    val expiresMs = recordTime + request.loadTime
                    if (TimeUtil.gmtNow() < expiresMs) {
                        log("onCacheRecordReady: updated is true because of downloadDelay")
                        updated = true
                    }
                }
            }
            // With fromCache, a record younger than 5000 ms ends the task at once, even if it
            // holds an error or the request is an update.
            if (request.fromCache) {
                if (TimeUtil.gmtNow() - record.recordTime < 5000L) {
                    done();
                    return;
                }
            }
            // Otherwise a fresh record without an error is enough, unless the request forces an
            // update.
            if (updated && record.error == null && !request.isUpdated) {
                done();
                return
            }
        }
        // Without a network connection the task fails with noConnection instead of trying a
        // download.
        if (!NetworkMonitor.isConnected()) {
            errorFinish(RsError("noConnection", "No connection"))
            return
        }

        val s = "before downloadWeather(), localCacheExpiresMs=" + request.lastUpdated
        val error = if (record == null) null else record.error
        val gmtNow = TimeUtil.gmtNow()
        log(s + ", record=" + record + ", error=" + error + ", gmtNow=" + gmtNow)

        downloadWeather2();
    }

    private fun resetTimeout() {
        // Callers check timeoutMs first, so reaching zero here throws.
        if (timeoutMs == 0L) {
            throw RuntimeException("myTimeoutMs is 0")
        }
        timeoutTimer.cancel()
        timeoutTimer.start()
    }

    private fun createTimeoutTimer(): RsTimer {
        val res = RsTimer(timeoutMs, 1);
        res.tickEvent.add(timeoutListener)
        return res
    }

    override fun doAfterFinish() {
        cacheRecord = null;
    }

    override fun doFinish(event: TaskEvent) {
        log("doFinish");
        // Listeners are removed before the cancel, so a finish event caused by that cancel is not
        // handled by this task.
        if (downloadTask != null) {
            val downloadTask = downloadTask!!
            downloadTask.onProgressSignal.remove(downloadProgressListener)
            downloadTask.onFinishSignal.remove(downloadFinishListener);

            if (!downloadTask.isFinished) {
                downloadTask.cancel()
            }
        }

        timeoutTimer.tickEvent.remove(timeoutListener);
        timeoutTimer.stop();

        // A joined task only detaches from the task it waited on; the task that ran the work
        // reports the finish.
        if (pendingTask != null) {
            pendingTask!!.onProgressSignal.remove(progressListener);
            pendingTask!!.onFinishSignal.remove(pendingFinishListener)
            pendingTask = null
        }
        else {
            WeatherManager.onWeatherTaskFinish(event)
        }
        downloadTask = null
    }

    override fun toString(): String {
        return "[WeatherLoadTask] " + request + ", uin=" + uin
    }

    private fun onPendingFinish(e: TaskEvent) {
        // Only called while attached, so pendingTask is set.
        val task = checkNotNull(pendingTask)
        // When the awaited task is cancelled this one is cancelled too, an error is passed on, and
        // otherwise it completes with done.
        if (task.isCancelled) {
            if (isRunning) cancel()
            return
        }
        val error = task.error
        if (error != null) {
            errorFinish(error)
            return
        }
        done()
    }

    private val progressListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            value as Event
            onProgressEvent(value)
        }

        private fun onProgressEvent(e: Event) {
            var e = e
            e = e as TaskEvent
            progress(e.units, e.totalUnits)
        }
    }

    private val pendingFinishListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            onPendingFinish(value as TaskEvent)
        }
    }

    private val downloadProgressListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            onDownloadProgress(value as Event)
        }

        private fun onDownloadProgress(e: Event) {
            // Progress arriving after this task was cancelled is dropped.
            if (isCancelled) return
            var e = e
            e = e as TaskEvent
            progress(e.units, e.totalUnits)
        }
    }

    private val downloadFinishListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            onDownloadFinish(value as TaskEvent)
        }

        private fun onDownloadFinish(e: TaskEvent) {
            val t = e.task as WeatherDownloadTask
            val error = t.error
            p("onWeatherDownloadFinish: success=" + t.isSuccess + ", url=" + t.url)
            // The error is checked before isCancelled, so errorFinish runs even after a cancel.
            if (error != null) {
                errorFinish(error)
                return
            }
            if (isCancelled) return
            downloaded = true
            done()
        }
    }

    private val timeoutListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            onTimeout(value as RsTimer)
        }

        private fun onTimeout(e: RsTimer) {
            log("onTimeout:")
            // A tick that arrives after the task stopped running is ignored.
            if (!isRunning) return
            val error = RsError("error", LocalizedStrings.translate("Update error"))
            error.details = "Timeout expired, ms=" + timeoutMs
            errorFinish(error);
        }
    }

    // Suppresses the base task's logging
    override fun log(message: String) {
    }

    companion object
}
