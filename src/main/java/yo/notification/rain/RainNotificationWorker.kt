/*
 * WorkManager worker that runs the shared rain notification controller's rain check and always
 * reports success.
 */
package yo.notification.rain

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import rs.core.CoreConfig
import rs.lib.AppLog
import yo.host.HostApp

class RainNotificationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : ListenableWorker(appContext, workerParams) {
    private val notificationController = HostApp.rainNotificationController

    override fun startWork(): ListenableFuture<Result> {
        AppLog.logTagged("RainCheckWorker", "startWork")
        if (CoreConfig.debugToasts) Toast.makeText(applicationContext, "Rain check ...", Toast.LENGTH_LONG).show()
        // checkForRain runs synchronously inside the future's setup callback, so the future is
        // already complete when startWork returns; the controller's running flag is cleared right
        // after the result is set.
        return CallbackToFutureAdapter.getFuture { completer ->
            notificationController.checkForRain()
            completer.set(Result.success())
            notificationController.running = false
            // debug tag of the future
            this@RainNotificationWorker
        }
    }

    companion object
}
