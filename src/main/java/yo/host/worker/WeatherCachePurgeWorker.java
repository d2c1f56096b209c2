/*
 * Periodic worker that runs a WeatherCachePurgeTask once the app model is loaded. startWork hands
 * a completer to resolveWork, which waits for the model. Then attachCompleter stores the completer
 * and startTask runs the task. The task's finish signal completes the future with success. The
 * task field links cancellation and completion: cancelTask cancels and clears the task, so a later
 * finish signal no longer sets a result.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import yo.host.worker.HandlerExecutor;

import rs.core.CoreConfig;
import rs.core.system.DeviceInfo;
import rs.core.event.ObjectEventListener;
import rs.core.task.TaskEvent;
import rs.lib.AppLog;

import yo.host.HostApp;

public class WeatherCachePurgeWorker extends ListenableWorker {
    private CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;
    /**
     * Non-null only while a purge is running; both onTaskFinished and cancelTask check it.
     */
    private WeatherCachePurgeTask task;

    public WeatherCachePurgeWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    private void attachCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        this.completer = completer;
        startTask();
    }

    private void cancelTask() {
        AppLog.logTagged("WeatherCachePurgeWorker", "onWorkerCancel");
        WeatherCachePurgeTask weatherCachePurgeTask = this.task;
        if (weatherCachePurgeTask != null) {
            weatherCachePurgeTask.cancel();
            // Clearing the field makes onTaskFinished skip the result if the cancelled task still
            // signals finish.
            this.task = null;
        }
    }

    private void checkCancelled(ListenableFuture<ListenableWorker.Result> future) {
        if (future.isCancelled()) {
            cancelTask();
        }
    }

    public static void enqueue(Context context) {
        AppLog.logTagged("WeatherCachePurgeWorker", "enqueue");
        boolean debug = CoreConfig.debug;
        // Repeats every 45 minutes in debug builds and every 8 days otherwise.
        long repeatInterval = debug ? 45L : 8L;
        TimeUnit unit = debug ? TimeUnit.MINUTES : TimeUnit.DAYS;
        // No constraints, so the purge runs without requiring network, charging or idle state.
        Constraints constraints = new Constraints.Builder().build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WeatherCachePurgeWorker.class, repeatInterval, unit)
                .addTag("weather_cache")
                .setConstraints(constraints)
                .build();
        WorkManager workManager = WorkManager.getInstance(context);
        if (DeviceInfo.nightModeSupported) {
            // KEEP leaves an existing "weather_cache" schedule and its interval untouched.
            workManager.enqueueUniquePeriodicWork("weather_cache", ExistingPeriodicWorkPolicy.KEEP, request);
        }
    }

    /**
     * Success is reported on any finish; the task's outcome is not inspected.
     */
    private void onTaskFinished(TaskEvent taskEvent) {
        AppLog.logTagged("WeatherCachePurgeWorker", "finished");
        if (this.task != null) {
            this.task = null;
            this.completer.set(ListenableWorker.Result.success());
        }
    }

    private Object resolveWork(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        HostApp.INSTANCE.loadModelThen(() -> attachCompleter(completer));
        return this;
    }

    private void startTask() {
        AppLog.logTagged("WeatherCachePurgeWorker", "startTask");
        WeatherCachePurgeTask weatherCachePurgeTask = new WeatherCachePurgeTask();
        this.task = weatherCachePurgeTask;
        // The listener is attached before start so that a finish during start is still caught.
        weatherCachePurgeTask.onFinishSignal.once((ObjectEventListener<TaskEvent>) this::onTaskFinished);
        this.task.start();
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        AppLog.logTagged("WeatherCachePurgeWorker", "startWork");
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(completer -> resolveWork(completer));
        // Runs on HandlerExecutor when the future settles; on cancellation the running task is
        // cancelled too.
        future.addListener(() -> checkCancelled(future), HandlerExecutor.getInstance());
        return future;
    }
}
