/*
 * Runs as a WorkManager job that, once the host model is loaded, forces a server load of location
 * info for the resolvedId in its input data. startWork stores the CallbackToFutureAdapter
 * completer, and StartRunnable starts the load through onHostReady. TaskFinishListener passes a
 * finished, non-cancelled task to taskFinished, which waits for YoModel.saveWatcher before
 * resolving the future. onStopped cancels the task on App.taskQueue. enqueue uses the resolvedId
 * as the unique work name with KEEP, so a second request for the same id is dropped while one is
 * still pending.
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
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeUnit
import rs.core.App
import rs.core.RsRunnable
import rs.core.event.ObjectEventListener
import rs.core.logMessage
import rs.core.system.DeviceInfo
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.AppLog
import yo.core.location.LocationInfoLoadTask
import yo.core.location.ServerLocationInfoRequest
import yo.host.HostApp
import yo.lib.mp.model.YoModel

/**
 * Downloads and saves location info from the passed resolvedId
 */
class DownloadLocationInfoWorker(appContext: Context, private val params: WorkerParameters) : ListenableWorker(appContext, params) {
    /**
     * Set in onHostReady and cleared in onStopped on App.taskQueue.
     */
    private var runningTask: Task2? = null
    /**
     * Assigned before the model load starts, so taskFinished can use it.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<Result> -> startWorkInternal(completer) }
    }

    private fun startWorkInternal(completer: CallbackToFutureAdapter.Completer<Result>): Any? {
        AppLog.logDebugMessage("DownloadGeoLocationInfoWorker.startWork()")
        this.completer = completer
        return HostApp.loadModelThen(StartRunnable(this))
    }

    fun onHostReady() {
        val inputData: Data = params.inputData
        // Both keys are required; a missing one throws inside the model-load callback before any
        // task exists.
        val resolvedId = inputData.getString("resolvedId") ?: throw IllegalStateException("Required value was null.")
        val clientItem = inputData.getString("clientItem") ?: throw IllegalStateException("clientItem missing")
        val geoTask = LocationInfoLoadTask(ServerLocationInfoRequest(resolvedId).apply {
            background = !HostApp.applicationBackgroundMonitor.isForeground()
            // The "_w" suffix is added to the caller's clientItem before it goes into the request.
            this.clientItem = clientItem + "_w"
        })
        // forceServer is set, so this load is requested from the server.
        geoTask.forceServer = true
        runningTask = geoTask
        geoTask.name = geoTask.name.toString() + ", from DownloadLocationInfoWorker"
        geoTask.onFinishSignal.add(TaskFinishListener(geoTask, this))
        AppLog.logDebugMessage("DownloadLocationInfoWorker.onHostReady(), before task.start(), request=${geoTask.request}")
        geoTask.start()
    }

    override fun onStopped() {
        AppLog.logDebugMessage("DownloadLocationInfoWorker.onStopped()")
        App.taskQueue.post {
            val task = runningTask
            if (task != null) {
                if (task.isRunning) task.cancel()
                runningTask = null
            }
        }
    }

    /**
     * Removes itself on the first finish event and forwards only tasks that were not cancelled.
     */
    class TaskFinishListener(private val task: LocationInfoLoadTask, private val worker: DownloadLocationInfoWorker) : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            handleFinish(value)
        }

        private fun handleFinish(e: TaskEvent) {
            logMessage("DownloadLocationInfoWorker.onFinish(), request=" + task.request)
            if (task.error != null) {
                logMessage("error=" + task.error)
            }
            task.onFinishSignal.remove(this)
            // A cancelled task, such as one cancelled by onStopped, does not resolve the completer
            // here.
            if (task.isCancelled) return
            worker.taskFinished(task)
        }
    }

    class StartRunnable(private val worker: DownloadLocationInfoWorker) : RsRunnable {
        override fun run() {
            worker.onHostReady()
        }
    }

    companion object {
        fun enqueue(resolvedId: String, clientItem: String) {
            AppLog.logDebugMessage("download(), resolvedId=$resolvedId")
            val workManager = WorkManager.getInstance(HostApp.appContext)
            val inputData = Data.Builder()
                .putString("resolvedId", resolvedId)
                .putString("clientItem", clientItem)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequest.Builder(DownloadLocationInfoWorker::class.java)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
            if (DeviceInfo.nightModeSupported) {
                // KEEP with the resolvedId as the name: enqueuing the same id while it is queued
                // or running leaves the existing job and drops this request.
                workManager.enqueueUniqueWork(resolvedId, ExistingWorkPolicy.KEEP, request)
            }
        }
    }

    /**
     * Waits until YoModel.saveWatcher is vacant, then maps cancelled to setCancelled, an error to
     * failure, and anything else to success.
     */
    private fun taskFinished(task: Task2) {
        AppLog.logDebugMessage("DownloadLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        YoModel.saveWatcher.whenVacant {
            AppLog.logDebugMessage("DownloadLocationInfoWorker, Host.onWorkFinished()")
            if (task.isCancelled) {
                completer.setCancelled()
                return@whenVacant
            }
            if (task.error != null) {
                completer.set(Result.failure())
                return@whenVacant
            }
            AppLog.logDebugMessage("DownloadLocationInfoWorker, finish, success")
            completer.set(Result.success())
        }
    }

}
