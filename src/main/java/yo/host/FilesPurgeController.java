/*
 * Deletes cached app files at most about once a day. onPurgeTime checks and advances a stored
 * next-purge time, then builds a composite task and passes it to FilePurgeManager. The composite
 * holds an appdata purge when the remote flag "purge_appdata" is on, and a task that deletes the
 * cached server photo-landscape directories that no location, default, selected or random
 * landscape still refers to. The set of directories to delete is fixed when the task is built, and
 * the deletion itself runs later on App.taskScope().
 */
package yo.host;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import rs.core.App;
import rs.core.file.FilePurgeManager;
import rs.core.service.CrashReporter;
import rs.core.task.CompositeTask;
import rs.core.task.CoroutineTask;
import rs.core.task.Task2;
import rs.core.time.TimeUtil;
import rs.lib.AppLog;

import yo.core.location.CityLink;
import yo.core.location.GeoIds;
import yo.core.location.LocationInfo;
import yo.core.location.LocationInfos;
import yo.core.options.PrefsStore;
import yo.lib.mp.model.LandscapeManager;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.appdata.PurgeAppdataFilesTask;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.landscape.RandomLandscapeController;
import rs.lib.android.util.StreamUtils;

public class FilesPurgeController {
    private Task2 createPurgeTask() {
        CompositeTask compositeTask = new CompositeTask();
        if (YoModel.remoteConfig.getBoolean("purge_appdata")) {
            compositeTask.add(new PurgeAppdataFilesTask());
        }
        // Copies the locations into a HashSet, so each location is visited once.
        Task2 unusedPhotoPurgeTask = createUnusedPhotoPurgeTask(new HashSet(LocationInfos.all()));
        if (unusedPhotoPurgeTask != null) {
            compositeTask.add(unusedPhotoPurgeTask);
        }
        return compositeTask;
    }

    private Task2 createUnusedPhotoPurgeTask(Set locationInfos) {
        File baseDir = new File(LandscapeServer.getCachePath());
        // Returns null when the cache directory does not exist; createPurgeTask then adds only the
        // appdata purge, if that is enabled.
        if (!baseDir.exists()) return null;

        // short ids of remote landscapes that are still in use
        final Set remoteIds = new HashSet();

        Iterator it = locationInfos.iterator();
        while (it.hasNext()) {
            LocationInfo info = (LocationInfo)it.next();
            String locationId = info.getId();
            CityLink cityLink = info.getServerInfo();
            // A district whose parent city is missing is reported to the crash reporter and
            // skipped, so that location's landscape is not added to the set of ids to keep.
            if (cityLink.isDistrict()) {
                String cityId = GeoIds.normalize(cityLink.getCityId());
                if (LocationInfos.find(cityId) == null) {
                    CrashReporter.setString("locationId", locationId);
                    CrashReporter.setString("cityId", cityId);
                    CrashReporter.recordException(new IllegalStateException("cityInfo missing"));
                    continue;
                }
            }

            String landscapeId = LandscapeManager.Companion.findLandscapeId(info);
            if (landscapeId != null && LandscapeInfo.isRemote(landscapeId)) {
                // Ids are stored in short form because the cache directories are named by short
                // id, and the filter below compares against the directory name.
                remoteIds.add(LandscapeServer.parseShortId(landscapeId));
            }
        }
        YoModel model = YoModel.INSTANCE;

        String defaultLandscapeId = model.getLandscapeManager().getDefaultLandscapeId();
        // The default and current random ids are checked without a null test, unlike the selected
        // and next random ids.
        if (LandscapeInfo.isRemote(defaultLandscapeId)) {
            remoteIds.add(LandscapeServer.parseShortId(defaultLandscapeId));
        }

        String photoId = model.getLandscapeManager().getSelectedLandscapeId();
        if (photoId != null && LandscapeInfo.isRemote(photoId)) {
            remoteIds.add(LandscapeServer.parseShortId(photoId));
        }
        RandomLandscapeController randomLandscapeController = model.getLandscapeManager().getRandomController();
        String currentRandomLandscapeId = randomLandscapeController.getCurrentId();
        if (LandscapeInfo.isRemote(currentRandomLandscapeId)) {
            remoteIds.add(LandscapeServer.parseShortId(currentRandomLandscapeId));
        }
        String nextRandomLandscapeId = randomLandscapeController.getNextId();
        if (nextRandomLandscapeId != null && LandscapeInfo.isRemote(nextRandomLandscapeId)) {
            remoteIds.add(LandscapeServer.parseShortId(nextRandomLandscapeId));
        }

        // Keeps a cache entry for deletion only if it is a directory and its name is not in the
        // set of ids to keep; plain files are never selected.
        final File[] unusedDirs = baseDir.listFiles((dir, name) -> {
            File file = new File(dir, name);
            if (!file.isDirectory()) return false;
            if (remoteIds.contains(name)) return false;

            String landscapeId = LandscapeServer.resolvePhotoLandscapeId(name);
            LandscapeInfo info = LandscapeInfoCollection.getOrNull(landscapeId);
            return true;
        });

        // listFiles returns null when the directory cannot be listed, and then no photo purge task
        // is made.
        if (unusedDirs == null) return null;

        if (unusedDirs.length > 0) {
            AppLog.logDebugMessage("createPurgeUnusedServerPhotoLandscapesTask: total to remove " + unusedDirs.length);
        }

        // Captures the array listed above, so directories created after this point are not deleted
        // by this run.
        Task2 t = new CoroutineTask(App.taskScope()) {
            @Override // rs.core.task.CoroutineTask
            public void doRun() {
                for (File dir : unusedDirs) {
                    AppLog.logDebugMessage("createPurgeUnusedServerPhotoLandscapesTask: removing " + dir.getAbsolutePath());
                    StreamUtils.deleteRecursive(dir);
                }
            }
        };

        return t;
    }
    private static long PURGE_INTERVAL_MS = TimeUtil.DAY;
    public void onPurgeTime() {
        AppLog.logDebugMessage("FilesPurgeController.onPurgeTime()");
        long nextPurgeAt = PrefsStore.getNextFilesPurgeGmt();
        long now = TimeUtil.getCurrentTime();
        // Returns early while the stored time is set and has not yet passed; an unset time (first
        // run) purges at once.
        if (!TimeUtil.isUnset(nextPurgeAt) && now <= nextPurgeAt) return;
        // Sets the next purge time before building the task, so another call within a day returns
        // early; for example, a call 12 hours later is skipped.
        PrefsStore.setNextFilesPurgeGmt(now + PURGE_INTERVAL_MS);

        Task2 task = createPurgeTask();
        FilePurgeManager.INSTANCE.schedulePurge(task);
    }
}
