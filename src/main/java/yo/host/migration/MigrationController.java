/*
 * Runs one-time upgrade steps, each chosen by the version code the app was installed with. migrate
 * makes simple preference edits inline. Heavier work is appended as child tasks to the given
 * CompositeTask. Most steps are guarded both by an install-version threshold and by a PrefsStore
 * flag that the step sets once done, so repeated launches skip steps that have already completed.
 */
package yo.host.migration;

import android.content.Context;
import android.os.Build;

import rs.core.App;

import rs.core.task.CompositeTask;
import rs.core.task.CoroutineTask;

import yo.core.AppBuild;
import yo.core.Tier;
import yo.core.options.GeneralOptions;
import yo.core.options.PrefsStore;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.storage.YoStorage;
import yo.landcape.ui.mp.migration.MoveLandscapesToPermittedStorageTask;
import rs.lib.AppLog;
import rs.lib.RsSystemContext;

public class MigrationController {
    private Context appContext = RsSystemContext.requireInstance().getAppContext();

    /**
     * Clears the stored transform for orientations 1 and 2 of each listed landscape, then applies
     * the change. The loop uses each lookup result without a null check, so every id must exist in
     * LandscapeInfoCollection.
     */
    private static void fixLandscapeTransforms(String[] landscapeIds) {
        for (String landscapeId : landscapeIds) {
            LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
            info.getOrientationInfo(1).transform = null;
            info.getOrientationInfo(2).transform = null;
            info.apply();
        }
    }

    public void migrate(CompositeTask parent) {
        GeneralOptions generalOptions = GeneralOptions.INSTANCE;
        // Older installs that counted launches but no activity sessions take the launch count as
        // their session count. For example, 12 launches and 0 sessions becomes 12 sessions.
        // Installs that already have sessions are left alone.
        if (generalOptions.getInstallVersionCodeInt() < 844 && PrefsStore.getActivitySessionCount() == 0L && PrefsStore.getLaunchCount() > 0L) {
            PrefsStore.setActivitySessionCount(PrefsStore.getLaunchCount());
        }

        if (generalOptions.getInstallVersionCodeInt() < 1335 && !GeneralOptions.getWasLandscapeButtonMoved()) {
            GeneralOptions.setWasLandscapeButtonMoved(true);
            GeneralOptions.setLandscapeWasSelected(false);
            GeneralOptions.setLandscapeButtonTapped(false);
        }

        // Only unlimited-tier builds on Android below API 29, installed before 694, get the rename
        // task. That task writes the flag checked here in its doFinish.
        if (AppBuild.INSTANCE.getTier() == Tier.UNLIMITED && Build.VERSION.SDK_INT < 29 && generalOptions.getInstallVersionCodeInt() < 694 && !PrefsStore.getBoolean("unlimited_landscape_references_migrated", false)) {
            parent.add(new UnlimitedLandscapeReferencesRenameTask());
        }

        if (generalOptions.getInstallVersionCodeInt() < 655 && !PrefsStore.getBoolean("weather_database_droped", false)) {
            // The weather database is deleted in a coroutine child task. The .db, -shm and -wal
            // files are removed together, and the flag is written only after all three delete
            // calls.
            parent.add(new CoroutineTask(App.taskScope()) {
                @Override
                public void doRun() {
                    Context context = MigrationController.getAppContext(MigrationController.this);
                    context.getDatabasePath("weather.db").delete();
                    context.getDatabasePath("weather.db-shm").delete();
                    context.getDatabasePath("weather.db-wal").delete();
                    PrefsStore.putBoolean("weather_database_droped", true);
                }
            });
        }

        if (generalOptions.getInstallVersionCodeInt() < 1006 && !PrefsStore.getBoolean("upgraded_to_2_27_7", false)) {
            generalOptions.setPhoto_landscape_made(false);
            GeneralOptions.setOfferLaunchCount("photoLandscape", 0L);
            PrefsStore.putBoolean("upgraded_to_2_27_7", true);
        }

        // This threshold is inclusive, unlike the others, so install version 1045 still qualifies.
        // The ocean landscape gets a fresh seven-day trial starting now. The flag is written only
        // inside the child task, after the showcase records are deleted.
        if (generalOptions.getInstallVersionCodeInt() <= 1045 && !PrefsStore.getBoolean("upgraded_to_2_29_16", false)) {
            AppLog.logTagged("MigrationController", "upgraded_to_2_29_16");
            LandscapeInfo info = LandscapeInfoCollection.getOrNull("com.yowindow.ocean");
            info.setTrialDaysCounter(7);
            info.setTrialTimestamp(System.currentTimeMillis());
            info.setRewardedTrial(false);
            info.apply();
            parent.add(new CoroutineTask(App.taskScope()) {
                @Override
                public void doRun() {
                    YoModel.INSTANCE.getShowcaseRepo().deleteShowcaseRecords();
                    PrefsStore.putBoolean("upgraded_to_2_29_16", true);
                }
            });
        }

        // The transform reset for each landscape group is guarded by its own flag, so each group
        // is reset once.
        if (generalOptions.getInstallVersionCodeInt() < 1799 && !PrefsStore.getBoolean("upgraded_to_2_45_24", false)) {
            fixLandscapeTransforms(new String[]{"com.yowindow.town", "com.yowindow.seaside", "com.yowindow.station", "com.yowindow.americana", "com.yowindow.airport"});
            PrefsStore.putBoolean("upgraded_to_2_45_24", true);
        }

        if (generalOptions.getInstallVersionCodeInt() < 1833 && !PrefsStore.getBoolean("upgraded_to_2_46_8", false)) {
            fixLandscapeTransforms(new String[]{"com.yowindow.valley", "com.yowindow.oriental"});
            PrefsStore.putBoolean("upgraded_to_2_46_8", true);
        }

        // GeoLocationMigrationTask is added on every call with no version check. Once no provider
        // ids remain, it only finishes.
        parent.add(new GeoLocationMigrationTask());
        if (generalOptions.getInstallVersionCodeInt() < 904 && !PrefsStore.isFixAerisStationPrefixesMigrated()) {
            parent.add(new AerisPrefixMigrationTask());
        }

        if (MoveLandscapesToPermittedStorageTask.isMigrationNeeded() && YoStorage.getLandscapeStorageAccess().isInitialized()) {
            parent.add(new MoveLandscapesToPermittedStorageTask());
        }
    }

    /**
     * Static accessor that the anonymous delete task above uses to read appContext from its
     * enclosing controller.
     */
    static Context getAppContext(MigrationController migrationController) {
        return migrationController.appContext;
    }
}
