/*
 * Runs a WorkManager job that reloads the current weather and the forecast for a location and
 * reports the outcome through a ListenableFuture. startWork calls the subclass's prepareWork. Once
 * the host model is loaded, StartTask stores the completer and calls checkWeather, which loads
 * both requests in one CompositeTask. CompletionListener resolves the future with success, or with
 * retry if the composite failed. When the future completes or is cancelled, a listener on
 * HandlerExecutor cancels any unfinished task and hands the future to processFuture.
 */
package yo.notification

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import rs.core.Task2
import rs.core.android.assertNotNull
import rs.core.android.assertNull
import rs.core.event.ObjectEventListener
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.lib.AppLog
import yo.core.location.LocationSelector
import yo.core.weather.WeatherLoadTask
import yo.host.HostApp
import yo.host.worker.HandlerExecutor

abstract class AbstractWeatherUpdateWorker(
    private val myLogTag: String,
    appContext: Context,
    workerParams: WorkerParameters,
) : ListenableWorker(appContext, workerParams) {
    protected var location: LocationSelector? = null
    private lateinit var myCompleter: CallbackToFutureAdapter.Completer<Result>
    private var activeTask: CompositeTask? = null

    override fun startWork(): ListenableFuture<Result> {
        prepareWork()
        // The reason comes only from the input data and defaults to "Unknown" for logging.
        val reason = (if (inputData.getString("reason") != null) inputData.getString("reason") else "Unknown")
        AppLog.logFormattedTagged(myLogTag, "startWork: reason=%s", reason)
        val future = CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<Result> ->
            HostApp.loadModelThen(StartTask(this, completer))
        }
        future.addListener({ //cancel the task if it is still running
            val task = activeTask
            if (task != null && !task.isFinished) {
                // Removing the listeners first stops CompletionListener from setting a completer
                // that the cancellation has already resolved.
                task.onFinishSignal.removeAll() //detach the listener so it does not set the completer
                task.cancel()
                activeTask = null
            }
            processFuture(future)
        }, HandlerExecutor.instance)
        return future
    }

    protected open fun shouldCheck(): Boolean {
        return true
    }

    private fun checkWeather() {
        AppLog.logTagged(myLogTag, "checkWeather")
        // activeTask is only ever assigned here, so a second run within the same work would trip
        // this assertion.
        assertNull(activeTask, "Ouch!")
        if (!shouldCheck()) {
            // Cancelling the future still fires the listener in startWork, so processFuture sees a
            // cancelled future.
            myCompleter.setCancelled()
            return
        }
        assertNotNull(location, "Location null")
        // location is expected to be set by the subclass in prepareWork.
        val weatherLocation = location ?: return
        val manager = weatherLocation.weatherLocation
        val current = manager.current
        val forecast = manager.forecast
        val task = CompositeTask()
        var request = current.createRequest()
        request.setLoaded(false)
        task.add(WeatherLoadTask(request), false, "successive")
        request = forecast.createRequest()
        request.setLoaded(false)
        task.add(WeatherLoadTask(request), false, "successive")
        activeTask = task
        // The listener is attached before start, so a task that finishes immediately still
        // resolves the completer.
        task.onFinishSignal.add(CompletionListener(task, this))
        task.start()
    }

    protected abstract fun prepareWork()
    protected abstract fun processFuture(future: ListenableFuture<Result>)

    private class CompletionListener(composite: CompositeTask, worker: AbstractWeatherUpdateWorker) : ObjectEventListener<TaskEvent> {
        private val composite = composite
        private val worker = worker

        override fun onEvent(event: TaskEvent) {
            onTaskFinished(event)
        }

        fun onTaskFinished(value: TaskEvent) {
            var result: Result = Result.success()
            if (!composite.isSuccess) {
                // Retry lets WorkManager reschedule the work under its backoff policy instead of
                // failing it.
                result = Result.retry()
            }
            worker.myCompleter.set(result)
        }
    }

    private class StartTask(
        private val worker: AbstractWeatherUpdateWorker,
        private val completer: CallbackToFutureAdapter.Completer<Result>
    ) : Task2 {
        override fun run() {
            // myCompleter is lateinit and is read by checkWeather and CompletionListener, so it
            // must be set before checkWeather runs.
            worker.myCompleter = completer
            worker.checkWeather()
        }
    }

    companion object
}
