/*
 * Rewrites local landscape paths that contain the /YoWindow/ folder so they use /YoWindowWeather/
 * instead. This covers every stored location and the geo location, and the locations are then
 * saved. doStart does all the work synchronously and calls finish. doFinish then records the flag
 * that MigrationController checks before it schedules this task.
 */
package yo.host.migration;

import rs.core.android.AndroidAssertKt;
import rs.core.task.Task2;
import rs.core.task.TaskEvent;

import yo.core.location.LocationInfo;
import yo.core.location.LocationInfos;
import yo.core.location.LocationManager2;
import yo.core.options.PrefsStore;
import yo.host.HostApp;
import yo.lib.mp.model.landscape.LandscapeInfo;
import rs.lib.AppLog;

public class UnlimitedLandscapeReferencesRenameTask  extends Task2 {


    /**
     * String.replace rewrites every occurrence. For example, /sdcard/YoWindow/a/x becomes
     * /sdcard/YoWindowWeather/a/x, and a path without the segment comes back unchanged.
     */
    private String renameLocalPath(String path) {
        return path.replace("/YoWindow/", "/YoWindowWeather/");
    }


    @Override
    protected void doFinish(TaskEvent e) {
        PrefsStore.putBoolean("unlimited_landscape_references_migrated", true);
    }

    @Override
    protected void doStart() {
        AppLog.logDebugMessage("UnlimitedLandscapeReferencesRenameTask.doStart()");

        for (LocationInfo info : LocationInfos.INSTANCE.all()) {
            String localPath = info.getLandscapeId();

            // Only ids that LandscapeInfo.isLocal accepts are rewritten, and a location is applied
            // only when its path actually changed.
            if (localPath != null && LandscapeInfo.isLocal(localPath)) {
                String fixed = renameLocalPath(localPath);
                if (!AndroidAssertKt.isSame(localPath, fixed)) {
                    AppLog.logDebugMessage("Migration, location, id="+info.getId()+", "+localPath + " replaced with " + fixed);
                    info.setLandscapeId(fixed);
                    info.apply();
                }
            }
        }

        LocationManager2 locationManager = HostApp.INSTANCE.getModel().getLocationManager();
        LocationManager2.GeoLocation search = locationManager.getGeoLocation();
        // Unlike the locations above, the geo location's landscape id is renamed without an
        // isLocal check.
        if (search != null) {
            String id = search.getLandscapeId();
            if (id != null) {
            String fixed = renameLocalPath(id);
                if (!AndroidAssertKt.isSame(id, fixed)) {
                    AppLog.logDebugMessage("Migration, geoLocationInfo, "+id + " replaced with " + fixed);
                    search.setLandscapeId(fixed);
                }
            }

        }
        // Saving and applying run even when no id changed.
        locationManager.saveLocations();
        locationManager.apply();

        finish();
    }
}
