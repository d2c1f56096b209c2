/*
 * One-time background worker that decides whether a new-landscapes notification should be made
 * pending. startWork builds a future through CallbackToFutureAdapter. resolveWork waits for the
 * app model, then attachCompleter stores the completer and loadShowcase reads the showcase
 * database. When the read finishes, completeWork scans the showcase groups, records the result and
 * the next check time in PrefsStore, and completes the future. Cancellation is only logged.
 */
package yo.host.worker;

import android.content.Context;
import rs.core.event.ObjectEventListener;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;

import yo.host.worker.HandlerExecutor;

import rs.core.App;
import rs.core.service.Analytics;
import rs.core.system.DeviceInfo;
import rs.core.task.Task2;
import rs.core.time.TimeUtil;
import rs.core.util.ThreadChecker;
import rs.lib.AppLog;

import yo.core.options.PrefsStore;
import yo.host.HostApp;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.landscape.showcase.GroupModel;
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository;
import yo.lib.mp.model.landscape.showcase.LocalGroupModel;
import yo.lib.mp.model.landscape.showcase.ShowcaseModel;

public class CheckNewLandscapesWorker extends ListenableWorker {
    /**
     * Set by attachCompleter before loadShowcase starts the read, so completeWork always finds it.
     */
    private CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;

    public CheckNewLandscapesWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    private void attachCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        this.completer = completer;
        loadShowcase();
    }

    private void checkCancelled(ListenableFuture<ListenableWorker.Result> future) {
        if (future.isCancelled()) {
            logCancel(future);
        }
    }

    private void checkNewLandscapes() {
        App.INSTANCE.getEventQueue().update();
        ShowcaseModel showcaseModel = YoModel.INSTANCE.getShowcaseRepo().getShowcaseModel();
        long currentTimeMillis = System.currentTimeMillis();
        int i = 0;
        boolean hasNew = false;
        // The scan stops at the first hit. A group counts when its local model is new and not yet
        // notified. Otherwise, unless its id is 13, each landscape in the group is looked up.
        // Example: group A is new but already notified, so it does not count; group B holds a new,
        // unnotified landscape, so hasNew becomes true at B.
        while (true) {
            if (i >= showcaseModel.getGroups().size()) {
                break;
            }
            GroupModel groupModel = showcaseModel.getGroups().get(i);
            LocalGroupModel localModel = groupModel.getLocalModel();
            if (localModel.isNew && !localModel.isNotified) {
                hasNew = true;
                break;
            } else if (!"13".equals("" + groupModel.getGroupId())) {
                for (int j = 0; j < groupModel.serverModel.landscapes.size(); j++) {
                    // The landscape's numeric id is resolved to a photo landscape id; a null
                    // lookup means no info is stored, and that landscape is skipped.
                    LandscapeInfo landscapeInfo = LandscapeInfoCollection.getOrNull(LandscapeServer.resolvePhotoLandscapeId(Integer.toString(groupModel.serverModel.landscapes.get(j).id)));
                    if (landscapeInfo != null && landscapeInfo.isNew() && !landscapeInfo.isNotified()) {
                        hasNew = true;
                        break;
                    }
                }
                // The inner break only leaves the landscape loop; this one also ends the group
                // scan.
                if (hasNew) {
                    break;
                }
            }
            i++;
        }
        AppLog.logFormattedTagged("CheckNewLandscapesWorker", "checkNewLandscapesAndGroups: hasNew=%b, %d ms", hasNew, System.currentTimeMillis() - currentTimeMillis);
        Map<String, String> params = new HashMap<>();
        params.put("have_new", Boolean.toString(hasNew));
        // The check outcome is logged to analytics whether or not anything new was found.
        Analytics.logEvent("new_landscapes_check", params);
        if (hasNew) {
            // The pending flag is only set here, never cleared. CheckShowcaseVersionWorker skips
            // scheduling while it is set.
            PrefsStore.setNewLandscapesNotificationPending(true);
            Analytics.logEvent("new_landscapes_notif_pending", null);
        }
        // The next check time moves expiryMillis ahead whatever the result;
        // CheckShowcaseVersionWorker compares against it.
        PrefsStore.setNewLandscapesCheckGmt(TimeUtil.currentGmt() + PrefsStore.expiryMillis);
    }

    public static void enqueue(Context context) {
        AppLog.logTagged("CheckNewLandscapesWorker", "enqueue");
        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckNewLandscapesWorker.class).build();
        // Only enqueued when nightModeSupported holds. KEEP drops this request if "show_whats_new"
        // work is already pending or running.
        if (DeviceInfo.nightModeSupported) {
            workManager.beginUniqueWork("show_whats_new", ExistingWorkPolicy.KEEP, request).enqueue();
        }
    }

    private void logCancel(ListenableFuture<ListenableWorker.Result> future) {
        AppLog.logTagged("CheckNewLandscapesWorker", "onWorkerCancel");
    }

    /**
     * The task itself is not inspected; completeWork judges the outcome by whether the showcase
     * model is loaded.
     */
    private void onShowcaseLoaded(Task2 task) {
        completeWork();
    }

    private Object resolveWork(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        // The completer is attached, and the read started, only after the app model has loaded.
        HostApp.INSTANCE.loadModelThen(() -> attachCompleter(completer));
        // CallbackToFutureAdapter uses this return value only as a debug label for the future.
        return this;
    }

    private void completeWork() {
        // Success is set only when the showcase model reports it is loaded; otherwise failure.
        if (YoModel.INSTANCE.getShowcaseRepo().getShowcaseModel().isLoaded()) {
            checkNewLandscapes();
            this.completer.set(ListenableWorker.Result.success());
            AppLog.logTagged("CheckNewLandscapesWorker", "finished");
        } else {
            this.completer.set(ListenableWorker.Result.failure());
        }
    }

    public void loadShowcase() {
        ThreadChecker.checkThread();
        LandscapeShowcaseRepository showcaseRepo = YoModel.INSTANCE.getShowcaseRepo();
        showcaseRepo.readShowcaseDatabase();
        // once detaches the listener after the next read-finished event, so each run completes the
        // future a single time.
        showcaseRepo.onReadShowcaseFinished.once((ObjectEventListener<Task2>) this::onShowcaseLoaded);
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        AppLog.logTagged("CheckNewLandscapesWorker", "startWork");
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(completer -> resolveWork(completer));
        // Runs on HandlerExecutor whenever the future settles; only a cancellation is acted on, by
        // logging.
        future.addListener(() -> checkCancelled(future), HandlerExecutor.getInstance());
        return future;
    }
}
