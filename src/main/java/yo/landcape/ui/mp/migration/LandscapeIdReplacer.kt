package yo.landcape.ui.mp.migration

import rs.core.log
import rs.core.util.ThreadUtil
import yo.core.location.LocationInfos
import yo.lib.mp.model.YoModel

class LandscapeIdReplacer {

    /**
     * Rewrites to replace(id) every landscape id of the stored locations and of the geolocation
     * for which condition(id) holds. Locations without a landscape id are skipped. It must run on
     * the thread ThreadUtil checks.
     */
    fun replaceLandscapeIds(condition: (id: String) -> Boolean, replace: (id: String) -> String) {
        ThreadUtil.assertThread()
        val locationInfos = LocationInfos.all()
        for (info in locationInfos) {
            val id = info.landscapeId
            if (id == null) continue;
            if (condition(id)) {
                val replacement = replace(id)
                log("LandscapeIdReplacer", "replace: location landscapeId ${id} with ${replacement}")
                info.landscapeId = replacement
                info.apply()
            }
        }
        /*apply geoLocation only if its id was replaced*/
        val yoModel = YoModel.locationManager
        val geoInfo = yoModel.geoLocationInfo
        val id = geoInfo.landscapeId
        if (id != null && condition(id)) {
            val replacement = replace(id)
            log("LandscapeIdReplacer", "replace: geolocation landscapeId ${id} with ${replacement}")
            geoInfo.landscapeId = replacement
        }
        // Each changed info is applied one by one above; the manager's apply then announces the
        // geolocation's change with its own.
        yoModel.apply()
    }
}
