/*
 * Location provider that remembers the last reported fix and queues a geo-info download worker for
 * each one; it reports itself enabled only while that worker runs and a fix exists.
 */
package yo.host.model

import rs.core.location.LocationData
import yo.core.location.LocationProvider
import yo.host.worker.DownloadGeoLocationInfoWorker

internal class GeoLocationTracker : LocationProvider() {
    private var location: LocationData? = null

    override fun notifyLocation(location: LocationData, fromCache: Boolean) {
        this.location = location
        DownloadGeoLocationInfoWorker.enqueue(location.latitude, location.longitude, location.altitude, location.accuracy, "wlid")
    }

    override fun isEnabled(): Boolean {
        return DownloadGeoLocationInfoWorker.isRunning() && location != null
    }
}
