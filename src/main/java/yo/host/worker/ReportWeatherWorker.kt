/*
 * Runs a WorkManager job that posts one user weather observation to the server. startWork builds a
 * future with CallbackToFutureAdapter and hands its completer to runSend, which waits twice for
 * the host model to load. After that, DataCheckRunnable either cancels the report as too old or
 * calls send. send turns the input Data into string fields and posts them with UgcWebClient, and
 * onSendResult completes the future from the post's callback. When the future is cancelled,
 * onFutureDone cancels the post still in flight, and the companion enqueues or cancels the single
 * unique work "SendWeatherWorker".
 */
package yo.host.worker

import android.content.Context
import android.widget.Toast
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
import rs.core.CoreConfig
import rs.core.Task2
import rs.core.net.NetworkState
import rs.core.system.DeviceInfo
import rs.core.time.TimeUtil
import rs.lib.AppLog
import yo.core.location.LocationManager2
import yo.core.server.ServerConfig
import yo.host.HostApp
import yo.ugc.UgcWebClient
import java.util.concurrent.TimeUnit

/**
 * Sends a user weather report to the server.
 */
class ReportWeatherWorker(context: Context, parameters: WorkerParameters) : ListenableWorker(context, parameters) {

  /**
   * Handle of the post started by send, kept so onFutureDone can cancel it if the future is
   * cancelled.
   */
  private var currentRequest: UgcWebClient.Cancellable? = null
  /**
   * CompleterRunnable assigns this before send can run, and send and onSendResult complete the
   * future through it, so calling them first throws an uninitialized-property error.
   */
  private lateinit var myCompleter: CallbackToFutureAdapter.Completer<Result>

  /**
   * Keys lat and lon are cast to Double and utc_observed to Long, so another type under those keys
   * throws ClassCastException. Other keys are chosen by value type, and a type not listed, such as
   * a Boolean, throws IllegalArgumentException.
   */
  private fun formatValue(key: String, value: Any): String = when {
      key == "lat" -> LocationManager2.formatDouble(value as Double)
      key == "lon" -> LocationManager2.formatDouble(value as Double)
      key == "utc_observed" -> TimeUtil.formatUtc((value as Long)) + "Z"
      // A null result from formatDouble is sent as an empty field.
      value is Double -> LocationManager2.formatDouble((value)) ?: ""
      value is Int -> value.toString()
      value is Float -> value.toString()
      value is String -> value
      else -> throw IllegalArgumentException("Unexpected parameter $key")
  }


  /**
   * Null and NaN values and the holdFor entry are dropped before formatting. Entries from
   * ServerConfig.requestParams then overwrite any field with the same name, and cid is set last.
   */
  private fun send(data: Data) {
    AppLog.logTagged("ReportWeatherWorker", "send: gmt=${TimeUtil.formatUtc((ObservedWeather.fromData(data).utcObserved))}")

    //format fields
    var fields: MutableMap<String, String> = data
      .keyValueMap
      .filterValues { it != null && !(it is Float && it.isNaN() || it is Double && it.isNaN()) }
      .filterNot { it.key == "holdFor" }
      .mapValues { formatValue(it.key, it.value) }
      .toMutableMap()

    for (key in ServerConfig.requestParams.keys) {
      // A missing parameter value is sent as the text "null".
      val value: String = ServerConfig.requestParams[key] as String? ?: "null"
      fields[key as String] = value
    }
    fields["cid"] = ServerConfig.clientId

    if (NetworkState.isOffline()) {
      AppLog.logTagged("ReportWeatherWorker", "send: InternetAccessLock")
      // Retry makes WorkManager run the job again with the exponential backoff set in enqueue, so
      // no request is made.
      myCompleter.set(Result.retry())
      return
    }

    val client = UgcWebClient()
    // The callback is the only path that completes the future once a post has started.
    client.callback = { isSuccess -> onSendResult(isSuccess) }

    currentRequest = client.postWeather(fields)
  }

  private fun onSendResult(isSuccess: Boolean) {
    if (CoreConfig.debug) {
      val message = "User weather send success=${isSuccess}"
      Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
    }
    // A failed post ends the work as failure, so it is not retried.
    val result: Result = if (isSuccess) Result.success() else Result.failure()
    myCompleter.set(result)
  }

  override fun startWork(): ListenableFuture<Result> {
    AppLog.logTagged("ReportWeatherWorker", "startWork:")
    val worker = this
    // The adapter runs the lambda at once with the completer, and the listener runs on
    // HandlerExecutor when the future completes or is cancelled.
    val future = CallbackToFutureAdapter.getFuture<Result> { runSend(worker, it) }
    future.addListener({ onFutureDone(future, worker) }, HandlerExecutor.instance)
    return future
  }

  private class CompleterRunnable(
    private val worker: ReportWeatherWorker,
    private val completer: CallbackToFutureAdapter.Completer<Result>,
  ) : Task2 {

    override fun run() {
      // This must happen before send, which completes the future through myCompleter.
      worker.myCompleter = completer
      HostApp.loadModelThen(DataCheckRunnable(worker, completer))
    }

    private class DataCheckRunnable(
      private val worker: ReportWeatherWorker,
      private val completer: CallbackToFutureAdapter.Completer<Result>,
    ) : Task2 {

      /**
       * Example: observed at 10:00 with holdForMillis of 30 minutes and now 10:40 gives a diff of
       * 2,400,000 ms, above 1,800,000, so the future is cancelled and nothing is sent.
       */
      override fun run() {
        val data = worker.inputData
        val observedWeather = ObservedWeather.fromData(data)
        val diff = TimeUtil.currentTime() - observedWeather.utcObserved
        if (diff > observedWeather.holdForMillis) {
          AppLog.logTagged("ReportWeatherWorker", "skipping work because data is too old - ${diff} ms")
          completer.setCancelled()
          return
        }
        worker.send(worker.inputData)
      }

    }
  }

  companion object {

    fun cancel(context: Context) {
      AppLog.logTagged("ReportWeatherWorker", "cancel")
      val wm = WorkManager.getInstance(context)
      // Cancels the pending or running report by the unique name that enqueue uses.
      wm.cancelUniqueWork("SendWeatherWorker")
    }

    /**
     * The request waits 1 second and needs a connected network, and retries back off exponentially
     * from 5 minutes. REPLACE drops any earlier unsent report, and nothing is enqueued unless
     * DeviceInfo.nightModeSupported is true.
     */
    fun enqueue(context: Context, data: ObservedWeather) {
      AppLog.logTagged("ReportWeatherWorker", "enqueue")
      val crashReporter = CoreConfig
      val wm = WorkManager.getInstance(context)
      val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
      val inputData = data.toData()
      val workRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(ReportWeatherWorker::class.java)
        .setInitialDelay(1, TimeUnit.SECONDS)
        .setConstraints(constraints)
        .setInputData(inputData)
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
        .build()
      if (DeviceInfo.nightModeSupported) {
        wm.enqueueUniqueWork("SendWeatherWorker", ExistingWorkPolicy.REPLACE, workRequest)
      }
    }

    private fun onFutureDone(future: ListenableFuture<*>, worker: ReportWeatherWorker) {
      // Cancellation covers both the stale-data path and WorkManager stopping the work. The post
      // is cancelled only if send has already started one.
      if (future.isCancelled) {
        worker.currentRequest?.let {
          it.cancel()
          worker.currentRequest = null
        }
      }
      if (future.isDone) {
        AppLog.logTagged("ReportWeatherWorker", "done")
      }
    }

    @JvmStatic
    private fun runSend(instance: ReportWeatherWorker, completer: CallbackToFutureAdapter.Completer<Result>): Any? {
      // The value returned here is passed back to the adapter as the future's tag.
      return HostApp.loadModelThen(CompleterRunnable(instance, completer))
    }
  }
}
