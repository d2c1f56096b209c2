package yo.notification.temperatureleap

import android.content.Context
import androidx.work.WorkerParameters
import androidx.work.p
import com.google.common.util.concurrent.ListenableFuture
import rs.lib.AppLog
import yo.host.HostApp
import yo.notification.AbstractWeatherUpdateWorker
import yo.notification.FutureUtils

class WeatherUpdateWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : AbstractWeatherUpdateWorker("TemperatureLeapCheckWeatherUpdateWorker", appContext, workerParams) {
  private val host = HostApp.temperatureLeapNotificationController

  override fun prepareWork() {
    AppLog.logFormattedIfEnabled(TAG, "doOnStartWork")
    // The check always targets the controller's home location.
    setLocation(host.homeLocation)
  }

  override fun shouldCheck(): Boolean = host.isCheckAllowed()

  override fun processFuture(future: ListenableFuture<*>) {
    val cancelled = future.isCancelled
    val result = if (!cancelled) FutureUtils.getOrNull(future) as p.a? else null
    AppLog.logTagged(TAG, "onFinished: cancelled=$cancelled, result=$result")
    // A cancelled future gives a null result, which matches neither value, so the next check is
    // still scheduled; only those two results skip rescheduling.
    if (result != p.a.b() && result != p.a.c()) {
      host.scheduleNextCheck()
    }
  }

  companion object {
    private const val TAG = "TemperatureLeapCheckWeatherUpdateWorker"
  }
}
