/*
 * Runs as a WorkManager job that, once the host model is loaded, fetches location info for
 * coordinates passed in the input data, hands it to the location manager's geo-location monitor,
 * and may then refresh current and forecast weather for "#home". startWork bridges to a future
 * through CallbackToFutureAdapter and keeps the completer that taskFinished later resolves.
 * StartRunnable calls onHostReady2 after HostApp.loadModelThen. The geo task runs inside a
 * CompositeTask whose finish callback resolves the future, and the geo task's finish callback adds
 * the weather placeholders to that same composite. onStopped cancels the composite on
 * App.taskQueue, and enqueue schedules a unique job that replaces any pending one.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import rs.core.App
import rs.core.RsRunnable
import rs.core.event.ObjectEventListener
import rs.core.logMessage
import rs.core.net.NetTask
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.core.task.CompositeTask
import rs.core.task.NoOpTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.AppLog
import yo.core.location.LocationInfoLoadTask
import yo.core.location.LocationManager2
import yo.core.location.ServerLocationInfoRequest
import yo.core.weather.WeatherLoadTask
import yo.core.weather.WeatherManager
import yo.core.weather.cache.WeatherCacheRecord
import yo.host.HostApp
import yo.lib.mp.model.YoModel

/**
 * Downloads and saves location info for the given latitude, longitude, accuracy to location info cache.
 * If weather request to the weather server started, waits for the weather task to finish.
 * cancel() is called when worker is stopped - onStopped().
 */
class DownloadGeoLocationInfoWorker(appContext: Context, private val params: WorkerParameters) : ListenableWorker(appContext, params) {
    /**
     * Set in onHostReady2 and cleared in onStopped; both the cancel check and the clearing run on
     * App.taskQueue.
     */
    private var runningTask: CompositeTask? = null
    /**
     * Assigned in startWorkInternal before the model load begins, so it is set by the time
     * taskFinished runs; reading it earlier would throw.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<Result> -> startWorkInternal(completer) }
    }

    private fun startWorkInternal(completer: CallbackToFutureAdapter.Completer<Result>): Any? {
        AppLog.logDebugMessage("DownloadGeoLocationInfoWorker.startWork()")
        this.completer = completer
        // CallbackToFutureAdapter uses whatever this returns only as a debug tag for the future.
        return HostApp.loadModelThen(StartRunnable(this))
    }

    fun onHostReady2() {
        // No task is started after a stop, so runningTask stays null and onStopped has nothing to
        // cancel.
        if (isStopped) {
            logMessage("onHostReady(), worker already stopped, skipped")
            return
        }
        val inputData: Data = params.inputData
        // Missing keys read back as NaN; only lat and lon are checked, and altitude or accuracy
        // may stay NaN and are passed on unchanged.
        val lat = inputData.getDouble("latitude", Double.NaN)
        val lon = inputData.getDouble("longitude", Double.NaN)
        val altitude = inputData.getDouble("altitude", Double.NaN)
        val accuracy = inputData.getFloat("accuracy", Float.NaN)
        val clientItem = inputData.getString("clientItem")
        if (lat.isNaN() || lon.isNaN()) {
            throw RuntimeException("lat or lon is wrong, lat=$lat, lon=$lon")
        }
        val locationManager: LocationManager2 = HostApp.model.locationManager
        // The request takes floats, so the coordinates are narrowed here, while the original
        // doubles go to onLocationInfoKnown.
        val request = ServerLocationInfoRequest(lat.toFloat(), lon.toFloat())
        request.background = !HostApp.applicationBackgroundMonitor.isForeground()
        request.apply {
            this.clientItem = clientItem
            // A missing clientItem is only reported to the crash reporter and the download goes
            // ahead.
            if (clientItem == null) {
                CrashReporter.recordException(IllegalStateException("clientItem missing"))
            }
        }
        val geoTask = LocationInfoLoadTask(request)
        // With no factory, netTask and serverBase are null and the callback's netTask?.finish is
        // skipped.
        val netTask = NetTask.factory?.create("DownloadGeoLocationInfoWorker")
        geoTask.serverBase = netTask?.getTaskName()
        if (geoTask.serverBase?.contains("#") == true) {
            throw IllegalStateException("Check failed.")
        }
        val m = CompositeTask()
        runningTask = m
        // The composite finishing is the single point that leads to the future being resolved.
        m.onFinishCallbackFun = { taskFinished(m) }
        m.add(geoTask)
        geoTask.name = geoTask.name.toString() + ", from DownloadGeoLocationInfoWorker"
        // On success, this callback adds the weather placeholders to m.
        geoTask.onFinishCallback = (GeoTaskFinishCallback(geoTask, netTask, locationManager, lat, lon, altitude, accuracy, this, m))
        AppLog.logDebugMessage("DownloadGeoLocationInfoWorker.onStartJob(), before task.start()")
        m.start()
    }

    /**
     * Resolves the future only once YoModel.saveWatcher is vacant; cancellation is checked before
     * error, so a cancelled task with an error reports cancelled, not failure.
     */
    private fun taskFinished(task: Task2) {
        AppLog.logDebugMessage("DownloadGeoLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        YoModel.saveWatcher.whenVacant {
            AppLog.logDebugMessage("DownloadGeoLocationInfoWorker, YoModelSaveWatcher.whenVacant()")
            if (task.isCancelled) {
                completer.setCancelled()
                return@whenVacant
            }
            if (task.error != null) {
                completer.set(Result.failure())
                return@whenVacant
            }
            AppLog.logDebugMessage("DownloadGeoLocationInfoWorker, finish, success")
            completer.set(Result.success())
        }
    }

    override fun onStopped() {
        AppLog.logDebugMessage("DownloadGeoLocationInfoWorker.onStopped()")
        // The cancel is posted, so runningTask is read and cancelled on App.taskQueue rather than
        // on WorkManager's calling thread.
        App.taskQueue.post {
            val task = runningTask
            if (task != null) {
                if (task.isRunning) task.cancel()
                runningTask = null
            }
        }
    }

    /**
     * Finish callback of the geo task: closes the matching NetTask, and on success records the
     * location and queues weather refreshes in the worker's composite.
     */
    class GeoTaskFinishCallback(
            private val task: LocationInfoLoadTask,
            private val netTask: NetTask?,
            private val locationManager: LocationManager2,
            private val lat: Double,
            private val lon: Double,
            private val altitude: Double,
            private val accuracy: Float,
            private val worker: DownloadGeoLocationInfoWorker,
            private val compositeTask: CompositeTask
    ) : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val n = task.request
            val success = task.isSuccess
            AppLog.logDebugMessage("DownloadGeoLocationInfoWorker.onFinish(), request=$n, isSuccess=$success")
            // The NetTask is closed with the geo task's outcome even when that outcome is failure
            // or cancellation.
            netTask?.finish(task.isSuccess, task.error)
            if (task.error != null) {
                AppLog.logDebugMessage("error=" + task.error)
            }
            // A cancelled or failed load stops here, with no monitor update and no weather work
            // added.
            if (task.isCancelled || !task.isSuccess) return
            // A successful task is expected to carry locationInfo; checkNotNull throws if it does
            // not.
            val location = checkNotNull(task.locationInfo)
            locationManager.geoLocationMonitor.onLocationInfoKnown(lat, lon, altitude, accuracy, location)
            val m = CompositeTask()
            m.name = "geojob.compositeTask.weather"
            // The controller flags pick which of "current" and "forecast" are requested; with both
            // false, an empty composite is added.
            val controller: WeatherDownloadWorksController = HostApp.getWeatherDownloadWorksController()
            AppLog.logDebugMessage("DownloadGeoLocationInfoWorker.onFinish(), haveHomeItem=${controller.isCurrentDownload}")
            if (controller.isCurrentDownload) {
                m.add(worker.requestWeather("current"))
            }
            if (controller.isForecastDownload) {
                m.add(worker.requestWeather("forecast"))
            }
            compositeTask.add(m)
        }

    }

    /**
     * Finishes the NoOpTask placeholder when its weather task ends, whether or not that task had
     * an error.
     */
    class WeatherFinishListener(private val weatherTask: WeatherLoadTask, private val task: NoOpTask) : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            onWeatherTaskFinish(value)
        }

        private fun onWeatherTaskFinish(e: TaskEvent) {
            logMessage("DownloadGeoLocationInfoWorker.onWeatherTaskFinish(), request=" + weatherTask.request)
            if (weatherTask.error != null) {
                AppLog.logDebugMessage("error=" + weatherTask.error)
            }
            // Removing itself means the listener acts on one finish event only.
            weatherTask.onFinishSignal.remove(this)
            // The guard avoids calling done on a placeholder that is already finished.
            if (!task.isFinished) task.done()
        }
    }

    class StartRunnable(private val worker: DownloadGeoLocationInfoWorker) : RsRunnable {
        override fun run() {
            worker.onHostReady2()
        }
    }

    /**
     * Returns an already-started placeholder that can join the composite while the cache lookup is
     * still pending; handleWeatherResult or WeatherFinishListener finishes it later.
     */
    private fun requestWeather(type: String): NoOpTask {
        val result = NoOpTask()
        result.start()
        WeatherManager.requestWeather(type) { x ->
            handleWeatherResult(result, type, "#home", x)
        }
        return result
    }

    private fun handleWeatherResult(
        task: NoOpTask, type: String, locationId: String,
        record: WeatherCacheRecord?
    ) {
        // An up-to-date cached record finishes the placeholder without a network load, unless the
        // placeholder was already cancelled.
        if (record != null && record.isUpToDate()) {
            if (task.isCancelled) return
            task.done()
            return
        }
        logMessage("request=$type, good weather record not found, instantly update weather")
        val request = WeatherManager.createWeatherRequest(locationId, type)
        request.forceLoad = true
        request.clientItem = "geoJob_s"
        // If an equal request is already pending, no second load is started, and the placeholder
        // finishes at once instead of waiting for that request.
        if (WeatherManager.hasPendingRequest(locationId, type, request.customUrl, true)) {
            task.done()
            return
        }
        val weatherTask = WeatherLoadTask(request)
        // forceLoad is set on both the request and the task.
        weatherTask.forceLoad = true
        weatherTask.name = weatherTask.name.toString() + ", from DownloadGeoLocationInfoWorker"
        weatherTask.onFinishSignal.add(WeatherFinishListener(weatherTask, task))
        weatherTask.start()
    }

    companion object {
        fun enqueue(lat: Double, lon: Double, altitude: Double, accuracy: Float, clientItem: String?) {
            logMessage("DownloadGeoLocationInfoWorker.download(), scheduling...")
            val workManager = WorkManager.getInstance(HostApp.appContext)
            val inputData = Data.Builder()
                .putDouble("latitude", lat)
                .putDouble("longitude", lon)
                .putDouble("altitude", altitude)
                .putFloat("accuracy", accuracy)
                .putString("clientItem", clientItem)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequest.Builder(DownloadGeoLocationInfoWorker::class.java)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
            // When nightModeSupported is false, nothing is scheduled.
            if (DeviceInfo.nightModeSupported) {
                // REPLACE makes newer coordinates supersede any queued or running job of this
                // name, and a running worker that is replaced gets onStopped.
                workManager.enqueueUniqueWork("download-geo-location-info", ExistingWorkPolicy.REPLACE, request)
            }
        }

        /**
         * Blocks on future.get() and looks only at the first WorkInfo: ENQUEUED or RUNNING gives
         * true, and an empty list or a caught exception gives false.
         */
        fun isRunning(): Boolean {
            val workManager = WorkManager.getInstance(HostApp.appContext)
            val future = workManager.getWorkInfosForUniqueWork("download-geo-location-info")
            try {
                val list = future.get()
                if (list.size == 0) return false
                val state = list[0].state
                return state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING
            } catch (e: ExecutionException) {
                CrashReporter.recordException(e)
            } catch (e: InterruptedException) {
                CrashReporter.recordException(e)
            }
            return false
        }
    }
}
