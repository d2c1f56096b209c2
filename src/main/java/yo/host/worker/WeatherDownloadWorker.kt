/*
 * Runs periodic background weather downloads for one location through WorkManager. enqueue
 * schedules a unique periodic request that carries the location, request id and client item. On
 * each run, startWork stores the future's completer and waits for the host model to load;
 * onHostReady then either finishes from a fresh cache record or starts a WeatherLoadTask. The
 * task's finish listener waits for the save watcher before finishWithTask resolves the completer,
 * and onStopped cancels the running task so that it ends through the same listener.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeUnit
import rs.core.Action
import rs.core.App
import rs.core.android.isAppVisible
import rs.core.event.ObjectEventListener
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.core.location.GeoIds
import yo.core.location.LocationInfos
import yo.core.weather.WeatherLoadTask
import yo.core.weather.WeatherManager
import yo.core.weather.cache.WeatherCacheRecord
import yo.host.HostApp
import yo.lib.mp.model.YoModel

class WeatherDownloadWorker(appContext: Context, private val workerParams: WorkerParameters) :
    ListenableWorker(appContext, workerParams) {

    /**
     * Specifies task of the weather download if any
     */
    private var runningTask: Task2? = null
    /**
     * Set in startWork before any other method runs; each path below resolves it once, either
     * directly or through finishWithTask.
     */
    lateinit var completer: Completer<Result>

    private fun loadWeather(locationId: String, requestId: String, clientItem: String?) {
        val locationManager = HostApp.model.locationManager
        val request = WeatherManager.createWeatherRequest(locationId, requestId)
        log("WeatherDownloadWorker.loadWeather(), requestId=$requestId, abstractId=${request.abstractId}, clientItem=$clientItem")
        // When a matching forced request is already pending, this run ends as success without
        // starting a second load.
        if (WeatherManager.hasPendingRequest(locationId, requestId, request.customUrl, isForceLoad = true)) {
            completer.set(Result.success())
            return
        }
        val monitor = HostApp.applicationBackgroundMonitor
        // The request is forced only when the app is not in the foreground; the task itself is
        // forced separately below.
        request.forceLoad = !monitor.isForeground()
        // TODO: check why
        request.clientItem = "${clientItem}_w"
        val record = WeatherManager.cache.findRecord(request, false)
        // The provider is the custom URL if set, else the cached record's provider, and stays null
        // when neither exists.
        var providerId = request.customUrl
        if (providerId == null && record != null) {
            providerId = record.providerId
        }
        if (YoModel.remoteConfig.isProviderLimitedInBackground(providerId)) {
            // service is running and the app is not visible
            val service = HostApp.ongoingService
            if (service != null && service.isRunning() && !isAppVisible(applicationContext)) {
                val delay = YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms")
                // The remote config delay becomes the request's loadTime, only for providers
                // limited in background.
                request.loadTime = delay
            }
        }

        val task = WeatherLoadTask(request)
        runningTask = task
        task.forceLoad = true
        task.name += ", from WeatherJobService"
        // The listener holds both the task and this worker, so the finish is routed back to this
        // run.
        task.onFinishSignal.addListener(WeatherFinishListener(task, this))
        task.start()
    }

    /**
     * Finishes if the cached weather is fresh, otherwise loads weather.
     */
    private fun onWeatherReady(abstractLocationId: String, requestId: String, clientItem: String?, record: WeatherCacheRecord?) {
        if (record != null && record.isUpToDate()) {
            completer.set(Result.success())
            return
        }
        loadWeather(abstractLocationId, requestId, clientItem)
    }

    /**
     * Cancels running task if any and clears it.
     */
    private fun cancelRunningTask() {
        val task = runningTask ?: return
        if (task.isRunning) {
            task.cancel()
        }
        runningTask = null
    }

    private fun awaitSaveAndFinish(task: Task2) {
        // The completer resolves only after the save watcher reports vacant, not at the moment the
        // task finishes.
        YoModel.saveWatcher.whenVacant {
            finishWithTask(task)
        }
    }

    private fun finishWithTask(task: Task2) {
        // Cancellation is checked before the error, so a cancelled task that also has an error
        // reports cancelled, not failure.
        if (task.isCancelled) {
            completer.setCancelled()
            return
        }
        if (task.error != null) {
            completer.set(Result.failure())
            return
        }
        // mark success
        HostApp.ongoingService?.onWeatherDownloadSuccess()
        completer.set(Result.success())
    }

    fun onHostReady() {
        val input = workerParams.inputData
        // These keys match those written by enqueue; a missing key makes the "as String" cast
        // throw.
        val abstractLocationId = input.getString("locationId") as String
        val locationId = YoModel.locationManager.resolveId(abstractLocationId)
        log("WeatherDownloadWorker.onHostReady(), abstractLocationId=$abstractLocationId")
        // For an unknown resolved location, the id goes to crash reports and the run ends
        // cancelled, so no load starts.
        if (LocationInfos.find(locationId) == null) {
            CrashReporter.setString("locationId", locationId)
            CrashReporter.recordException(IllegalStateException("Info missing for locationId"))
            completer.setCancelled()
            return
        }

        val requestId = input.getString("requestId") as String
        val clientItem = input.getString("clientItem") as String
        val locationManager = HostApp.model.locationManager
        /**
         * we need request only to decide whether to use already loaded weather.
         * If we do not have weather cached we need new request instance per each task because WeatherLoadTask mutates request.
         */
        val request = WeatherManager.createWeatherRequest(abstractLocationId, requestId)
        // The home location is resolved through requestWeather; its callback decides between
        // finishing and loading.
        if (abstractLocationId == "#home" && locationManager.isGeoLocationEnabled) {
            WeatherManager.requestWeather(
                requestId,
                callback = {
                    onWeatherReady(abstractLocationId, requestId, clientItem, it)
                }
            )
            return
        }
        // For other locations, a fresh cached record ends the run as success, as onWeatherReady
        // does for the home case.
        val record = WeatherManager.cache.findRecord(request, false)
        if (record != null && record.isUpToDate()) {
            completer.set(Result.success())
            return
        }

        loadWeather(abstractLocationId, requestId, clientItem)
    }

    /**
     * Connects one WeatherLoadTask's finish signal to its worker.
     */
    class WeatherFinishListener(private val loadTask: WeatherLoadTask, private val worker: WeatherDownloadWorker) : ObjectEventListener<TaskEvent> {
        private fun handleFinished(value: TaskEvent) {
            // The listener removes itself so it handles only one finish event. A cancelled task
            // (by onStopped, or by a load that shares or replaces it) ends the work as cancelled.
            loadTask.onFinishSignal.removeListener(this)
            worker.awaitSaveAndFinish(loadTask)
        }

        override fun onEvent(value: TaskEvent) {
            handleFinished(value)
        }

    }

    /**
     * Passed to HostApp.loadModelThen so that onHostReady runs only once the model is loaded.
     */
    class HostReadyTask(private val worker: WeatherDownloadWorker) : Action {
        override fun run() {
            worker.onHostReady()
        }
    }

    override fun onStopped() {
        // Cancellation is posted to the app thread controller rather than run on the caller's
        // thread; the cancelled task then ends the work through its finish listener.
        App.threadController.post {
            cancelRunningTask()
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        // The lambda runs while the future is created, so completer is set before loadModelThen
        // can call back.
        return CallbackToFutureAdapter.getFuture { completer: Completer<Result> ->
            this.completer = completer
            HostApp.loadModelThen(HostReadyTask(this))
        }
    }

    companion object {
        /**
         * Example: "#home" and "r1" give "weather_download:#home/r1"; this name is both the
         * unique-work key and a tag.
         */
        fun buildWorkName(resolvedId: String, requestId: String): String {
            return "weather_download:$resolvedId/$requestId"

        }

        fun enqueue(abstractId: String, requestId: String, clientItem: String) {
            // The normalized id is used only to reject an empty location; the input data and work
            // name keep abstractId as given.
            val id = GeoIds.normalize(abstractId)
            if (id == "") {
                throw IllegalArgumentException("locationId is an empty string")
            }
            val context = HostApp.appContext
            val workManager = WorkManager.getInstance(context)
            val data = Data.Builder()
                .putString("locationId", abstractId)
                .putString("requestId", requestId)
                .putString("clientItem", clientItem)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val intervalMinutes: Long = YoModel.remoteConfig.getLongParameter("job_controller_update_interval_minutes")
            // Converts remote config minutes to milliseconds, e.g. 60 minutes gives 3600000 ms.
            val updateInterval: Long = intervalMinutes * 60000L
            val workName = buildWorkName(abstractId, requestId)
            val workRequest = PeriodicWorkRequest.Builder(WeatherDownloadWorker::class.java, updateInterval, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .addTag("weather_download")
                .addTag(workName)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1000L, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
            // Work is scheduled only when DeviceInfo.nightModeSupported is true; otherwise the
            // built request is dropped.
            if (!DeviceInfo.nightModeSupported) {
                return
            }
            // KEEP leaves an existing periodic work of the same name untouched, so calling enqueue
            // again with the same ids does not reset its schedule or input.
            workManager.enqueueUniquePeriodicWork(workName, ExistingPeriodicWorkPolicy.KEEP, workRequest)
        }
    }
}
