/*
 * Moves the weather provider ids stored on the geo location under the keys "current" and
 * "forecast" into WeatherManager. Each key is cleared after it is moved, so a later run finds
 * nothing to copy. The task finishes synchronously inside doStart.
 */
package yo.host.migration;

import rs.core.task.Task2;

import yo.core.location.LocationManager2;
import yo.core.weather.WeatherManager;
import yo.host.HostApp;

public class GeoLocationMigrationTask extends Task2 {
    @Override
    protected void doStart() {
        LocationManager2.GeoLocation geoIpGeoLocationSearch = HostApp.INSTANCE.getModel().getLocationManager().getGeoLocation();
        String migrationKey = "current";
        String id = geoIpGeoLocationSearch.get(migrationKey);
        // A null id means nothing is stored under this key, so the copy and the clearing are
        // skipped.
        if (id != null) {
            WeatherManager.setProviderId(migrationKey, id);
            geoIpGeoLocationSearch.set(migrationKey, null);
        }
        migrationKey = "forecast";
        id = geoIpGeoLocationSearch.get(migrationKey);
        if (id != null) {
            WeatherManager.setProviderId(migrationKey, id);
            geoIpGeoLocationSearch.set(migrationKey, null);
        }
        finish();
    }
}
