/*
 * Weather update worker for the rain notification, built on AbstractWeatherUpdateWorker.
 * prepareWork marks the shared controller as running and points location at the controller's
 * weather controller. shouldCheck decides whether a weather request may be made, and processFuture
 * reads the outcome. The controller's running flag stays true only while a retry is pending, and a
 * failed result schedules the notification's cancellation.
 */
package yo.notification.rain

import android.content.Context
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import rs.core.android.assertTrue
import rs.lib.AppLog
import rs.lib.DeviceProfile
import yo.host.HostApp
import yo.host.model.options.HostOptions2
import yo.lib.mp.model.YoModel
import yo.notification.AbstractWeatherUpdateWorker
import yo.notification.getOrNull

class RainWeatherUpdateWorker(appContext: Context, workerParams: WorkerParameters) :
    AbstractWeatherUpdateWorker("RainCheckWeatherUpdateWorker", appContext, workerParams) {
    private val notificationController = HostApp.rainNotificationController
    private var remoteConfig = YoModel.remoteConfig

    private fun checkWeather(): Boolean {
        val enabled = HostOptions2.umbrella.isEnabled && !DeviceProfile.isTelevision
        assertTrue(enabled, "Ouch!")
        // A check goes ahead only when it is due or the controller is in test mode, and then only
        // outside silence hours and when the remote config key rain_notification_checks_weather is
        // true.
        val isTimeForCheck = notificationController.isCheckDue || notificationController.isTestMode
        if (enabled && isTimeForCheck) {
            val isSilenceTime = notificationController.isSilenceHours()
            if (isSilenceTime) {
                AppLog.logTagged("RainCheckWeatherUpdateWorker", "checkWeather: isSilenceTime=$isSilenceTime. Cancelling ...")
                return false
            }
            val weatherRequestsAllowed = remoteConfig.getBoolean("rain_notification_checks_weather")
            if (!weatherRequestsAllowed) {
                AppLog.logTagged("RainCheckWeatherUpdateWorker", "checkWeather: weatherRequestsAllowed=false. Cancelling ...")
                return false
            }
            return true
        }
        AppLog.logTagged("RainCheckWeatherUpdateWorker", "checkWeather: enabled=$enabled, isTimeForCheck=$isTimeForCheck. Cancelling ...")
        return false
    }

    override fun processFuture(future: ListenableFuture<Result>) {
        val cancelled = future.isCancelled
        // A cancelled future gives a null result, which matches neither retry nor failure, so
        // running becomes false and nothing is scheduled.
        val result = if (cancelled) null else future.getOrNull()
        AppLog.logTagged("RainCheckWeatherUpdateWorker", "onFinished: cancelled=$cancelled, result=$result")
        notificationController.running = result == Result.retry()
        if (result == Result.retry()) return
        if (result == Result.failure()) {
            notificationController.scheduleNotificationCancel()
        }
    }

    override fun prepareWork() {
        AppLog.logTagged("RainCheckWeatherUpdateWorker", "doOnStartWork")
        notificationController.running = true
        location = notificationController.weatherController
    }

    override fun shouldCheck(): Boolean {
        return checkWeather()
    }

    companion object {
        fun cancel(context: Context) {
            AppLog.logTagged("RainCheckWeatherUpdateWorker", "cancel")
            val workManager = WorkManager.getInstance(context)
            // Cancels the unique work named rain_check in this app's WorkManager.
            workManager.cancelUniqueWork("rain_check")
        }
    }
}
