/*
 * Adapts AbstractWeatherUpdateWorker for the temperature-leap check: it points the shared update
 * at the controller's home location and asks the controller whether a check is allowed. After the
 * work's future ends, it schedules the next check itself unless the outcome was success or retry.
 */
package yo.notification.temperatureleap

import android.content.Context
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import rs.lib.AppLog
import yo.host.HostApp
import yo.notification.AbstractWeatherUpdateWorker
import yo.notification.getOrNull

class WeatherUpdateWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : AbstractWeatherUpdateWorker("TemperatureLeapCheckWeatherUpdateWorker", appContext, workerParams) {
  private val host = HostApp.temperatureLeapNotificationController

  override fun prepareWork() {
    AppLog.logFormattedIfEnabled(TAG, "doOnStartWork")
    location = host.homeLocation
  }

  override fun shouldCheck(): Boolean = host.isCheckAllowed()

  override fun processFuture(future: ListenableFuture<Result>) {
    val cancelled = future.isCancelled
    // A cancelled future is never read, so its result stays null, and a null result also leads to
    // scheduling the next check.
    val result = if (!cancelled) future.getOrNull() as Result? else null
    AppLog.logTagged(TAG, "onFinished: cancelled=$cancelled, result=$result")
    if (result != Result.retry() && result != Result.success()) {
      host.scheduleNextCheck()
    }
  }

  companion object {
    private const val TAG = "TemperatureLeapCheckWeatherUpdateWorker"
  }
}
