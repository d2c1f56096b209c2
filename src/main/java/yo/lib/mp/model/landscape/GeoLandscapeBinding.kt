package yo.lib.mp.model.landscape

import yo.core.location.LocationInfos
import yo.lib.mp.model.YoModel

/**
 * Where a landscape chosen for the geolocated home is kept: with the place geolocation has found
 * ([LOCATION]), or with geolocation itself, so that it stays when the place changes ([GEO], the
 * geo location's isLandscapeFixed).
 */
object GeoLandscapeBinding {
    const val LOCATION = "location"
    const val GEO = "geo"

    /**
     * The binding in force for the location, null unless it is the geolocated home.
     */
    fun read(locationId: String): String? {
        val manager = YoModel.locationManager
        val geo = manager.geoLocation
        if (!manager.isGeoLocationEnabled || geo.locationId == null) return null
        if (manager.resolveId(locationId) != geo.locationId) return null
        return if (geo.isLandscapeFixed) GEO else LOCATION
    }

    /**
     * Keeps the landscape as the binding says; without a binding it is a plain selection for the
     * location (LandscapeManager.selectLandscape).
     */
    fun write(locationId: String, landscapeId: String, bindingId: String?) {
        val manager = YoModel.locationManager
        val geo = manager.geoLocation
        when (bindingId) {
            GEO -> {
                geo.isLandscapeFixed = true
                geo.landscapeId = landscapeId
            }
            LOCATION -> {
                geo.isLandscapeFixed = false
                val info = LocationInfos.get(checkNotNull(manager.resolveId(locationId)))
                info.landscapeId = landscapeId
                info.apply()
            }
            else -> {
                YoModel.landscapeManager.selectLandscape(locationId, landscapeId)
                return
            }
        }
        manager.invalidate()
        manager.apply()
    }
}
