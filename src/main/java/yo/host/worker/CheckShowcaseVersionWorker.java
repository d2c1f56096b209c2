/*
 * Periodic, network-bound worker that reloads the landscape showcase and, after a successful load,
 * may start CheckNewLandscapesWorker. startWork hands a completer to resolveWork. That waits for
 * the app model, then checkForUpdates requests a showcase load and waits for its finish event.
 * doCheckForUpdates maps the outcome to retry or success. scheduleLandscapeCheck reads the pending
 * flag and next check time that CheckNewLandscapesWorker writes in PrefsStore.
 */
package yo.host.worker;

import android.content.Context;
import rs.core.event.ObjectEventListener;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import yo.host.worker.HandlerExecutor;

import rs.core.CoreConfig;
import rs.core.system.DeviceInfo;
import rs.core.task.Task2;
import rs.core.time.TimeUtil;
import rs.lib.AppLog;

import yo.core.options.GeneralOptions;
import yo.core.options.PrefsStore;
import yo.host.HostApp;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository;

public class CheckShowcaseVersionWorker extends ListenableWorker {
    private void doCheckForUpdates(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer, Task2 task) {
        // A cancelled task asks for a retry. On error, the landscape check is not scheduled.
        if (task.isCancelled()) {
            completer.set(ListenableWorker.Result.retry());
            return;
        }
        {
            // The error is logged on every completed task, even when it is null.
            AppLog.logTagged("CheckShowcaseVersionWorker", "doCheckForUpdates: finished task.getError()...\n" + task.getError());
            if (task.getError() != null) {
                // An error asks for a retry, like a cancellation, so WorkManager backs off and
                // runs the worker again.
                completer.set(ListenableWorker.Result.retry());
                return;
            }
            scheduleLandscapeCheck();
            completer.set(ListenableWorker.Result.success());
        }
    }

    public static void enqueue(Context context) {
        AppLog.logTagged("CheckShowcaseVersionWorker", "enqueue");
        boolean debug = CoreConfig.debug;
        // Repeats every 60 minutes in debug builds and every 25 hours otherwise.
        long repeatInterval = debug ? 60L : 25L;
        TimeUnit unit = debug ? TimeUnit.MINUTES : TimeUnit.HOURS;
        // Runs only while a network connection is available.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(CheckShowcaseVersionWorker.class, repeatInterval, unit)
                .addTag("showcase")
                .setConstraints(constraints)
                .build();
        WorkManager workManager = WorkManager.getInstance(context);
        if (DeviceInfo.nightModeSupported) {
            // KEEP leaves an existing "showcase" schedule in place, so enqueuing again does not
            // restart its interval.
            workManager.enqueueUniquePeriodicWork("showcase", ExistingPeriodicWorkPolicy.KEEP, request);
        }
    }

    public static void enqueueAfter(long delayMs, Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        // The delay is in milliseconds. This request uses its own unique name, so the periodic
        // "showcase" work stays scheduled.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker.class).setInitialDelay(delayMs, TimeUnit.MILLISECONDS).build();
        if (DeviceInfo.nightModeSupported) {
            // REPLACE cancels a still-pending delayed request and restarts the delay. This request
            // has no network constraint.
            workManager.beginUniqueWork("showcase_delayed", ExistingWorkPolicy.REPLACE, request).enqueue();
        }
    }

    private void logCancel() {
        AppLog.logTagged("CheckShowcaseVersionWorker", "onWorkerCancel");
    }

    private Object resolveWork(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        HostApp.INSTANCE.loadModelThen(() -> startCheck(completer));
        return this;
    }

    private void scheduleLandscapeCheck() {
        // Nothing is scheduled while a notification is already pending.
        if (!PrefsStore.isNewLandscapesNotificationPending()) {
            long currentGmt = TimeUtil.currentGmt();
            long newLandscapesCheckGmt = PrefsStore.getNewLandscapesCheckGmt();
            // A stored 0 means no check time was ever set; it is set to expiryMillis from now.
            // Example: at now T with expiry E it stores T+E, so a later run at or after T+E
            // enqueues the check.
            if (newLandscapesCheckGmt == 0L) {
                newLandscapesCheckGmt = PrefsStore.expiryMillis + currentGmt;
                PrefsStore.setNewLandscapesCheckGmt(newLandscapesCheckGmt);
            }
            // Debug builds and installs older than version 644 check right away
            if (currentGmt >= (CoreConfig.debug || GeneralOptions.INSTANCE.getInstallVersionCodeInt() < 644 ? currentGmt : newLandscapesCheckGmt)) {
                // That enqueue uses KEEP, so a check already queued is not duplicated.
                CheckNewLandscapesWorker.enqueue(getApplicationContext());
            }
        }
    }

    private void startCheck(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        checkForUpdates(completer);
    }

    private void checkForUpdates(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        AppLog.logTagged("CheckShowcaseVersionWorker", "checkForUpdates: ...");
        LandscapeShowcaseRepository showcaseRepo = YoModel.INSTANCE.getShowcaseRepo();
        // If a load is already running the worker reports success at once; the running load's
        // outcome is not examined.
        if (showcaseRepo.isShowcaseLoading()) {
            AppLog.logTagged("CheckShowcaseVersionWorker", "Task is already running");
            completer.set(ListenableWorker.Result.success());
            return;
        }
        showcaseRepo.requestLoadShowcaseTask(true);
        // once detaches the listener after the next load-finished event; the completer is settled
        // from there.
        showcaseRepo.onShowcaseLoadFinished.once((ObjectEventListener<Task2>) task -> doCheckForUpdates(completer, task));
    }

    private void checkCancelled(ListenableFuture<ListenableWorker.Result> future) {
        if (future.isCancelled()) {
            logCancel();
        }
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        AppLog.logTagged("CheckShowcaseVersionWorker", "startWork");
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(completer -> resolveWork(completer));
        // Runs on HandlerExecutor when the future settles; only a cancellation is logged.
        future.addListener(() -> checkCancelled(future), HandlerExecutor.getInstance());
        return future;
    }

    public CheckShowcaseVersionWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }
}
