/*
 * Runs the temperature-leap check as a WorkManager job whose future settles only after the app
 * model has loaded, the home location's forecast has been reloaded and has changed, and the
 * controller's leap check has run on that location's thread. The completer is captured inside the
 * model-load task, so complete relies on that task having run first.
 */
package yo.notification.temperatureleap

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.WorkerParameters
import androidx.work.ListenableWorker
import com.google.common.util.concurrent.ListenableFuture
import rs.core.CoreConfig
import rs.core.Task2
import rs.lib.AppLog
import yo.host.HostApp
import yo.host.worker.HandlerExecutor

class NotificationWorker(appContext: Context, workerParams: WorkerParameters) : ListenableWorker(appContext, workerParams) {
    private lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    override fun startWork(): ListenableFuture<Result> {
        AppLog.logTagged("temperatureleap.NotificationWorker", "startWork")
        val result = CallbackToFutureAdapter.getFuture<Result> { c ->
            HostApp.loadModelThen(object : Task2 {
                override fun run() {
                    completer = c
                    if (CoreConfig.isDebugBuild) {
                        Toast.makeText(applicationContext, "Tomorrow temperature check ...", Toast.LENGTH_LONG).show()
                    }

                    // The check reads the forecast the weather worker downloaded: the home selector
                    // reads it from the cache, and the check runs once it has been applied.
                    val location = HostApp.temperatureLeapNotificationController.homeLocation
                    // once detaches after the first change, so a later forecast update cannot run
                    // the check or set the completer a second time.
                    location.weatherLocation.forecast.changeEvent.once { location.threadController.post { complete() } }
                    // The listener above is attached before reload starts, so a change raised by
                    // this reload is not missed.
                    location.weatherLocation.forecast.reload()
                }
            })
        }

        result.addListener(WorkCompletionListener(), HandlerExecutor.instance)
        return result
    }

    private fun complete() {
        HostApp.temperatureLeapNotificationController.performLeapCheck()
        // The job reports success whatever performLeapCheck decided to show.
        completer.set(Result.success())
    }
}
