/*
 * Location callback that turns each location result into a queued DownloadLocationInfoWorker job.
 */
package yo.host.model

import yo.core.location.LocationCallback2
import yo.host.worker.DownloadLocationInfoWorker

class LocationInfoDownloader : LocationCallback2() {
    override fun onLocationResult(locationId: String, clientItem: String) {
        DownloadLocationInfoWorker.enqueue(locationId, clientItem)
    }
}
