/*
 * Holds the location being edited in weather settings and changes its per-request provider and
 * station choices. loadLocation, or reloadCurrentLocation for the selected id, must run first;
 * until then currentLocation is null and every location change is skipped. Changes follow one
 * order: edit the location, call its apply, then save, invalidate and apply the location manager.
 * onStationSelected and resetProvider stop after the location's own apply.
 */
package yo.weather.ui.mp.viewmodel

import rs.core.astro.AstroCalculator
import rs.core.log
import rs.lib.mp.map.GeoPoint
import yo.core.location.LocationInfo
import yo.core.location.LocationInfo2
import yo.core.location.LocationInfos
import yo.core.location.LocationManager2
import yo.core.weather.WeatherManager
import yo.lib.mp.model.YoModel

class WeatherSettingsUtil {
    companion object {
    }

    var locationId: String? = null
        private set
    var currentLocation: LocationInfo? = null
        private set
    var defaultLocation: LocationInfo? = null
        private set
    /**
     * A single calculator is created on the first isNight call and reused, with its time
     * overwritten on each call.
     */
    private val astronomy by lazy {
        createAstronomy()
    }

    private val locationManager: LocationManager2
        get() = YoModel.locationManager

    private fun createAstronomy() = AstroCalculator()

    /**
     * The location is applied before the manager saves and reapplies, so the save sees the edited
     * location.
     */
    fun applyAndRefresh() {
        currentLocation?.apply()
        locationManager.saveLocations()
        locationManager.invalidate()
        locationManager.apply()
    }

    /**
     * The location's own forecast override wins; otherwise the globally resolved provider is
     * named. A null name gives "".
     */
    val forecastProvider: String
        get() {
            val overrideProviderId = getProviderId("forecast")
            val name = WeatherManager.getProviderNameFor(
                "forecast",
                overrideProviderId ?: WeatherManager.getResolvedProviderId("forecast")
            )
            return name ?: ""
        }

    /**
     * Returns null when no location is loaded or the location sets no provider for this request.
     */
    fun getProviderId(requestId: String): String? {
        return currentLocation?.serverInfo?.providerFor(requestId)
    }

    val latLng: GeoPoint
        get() {
            val info = currentLocation
            // The geolocated home location reports live geolocation coordinates. Any other
            // location uses its stored coordinates, with 0.0 for each missing value.
            if (locationManager.isGeoLocationEnabled && locationId == "#home") {
                val search = locationManager.geoLocation
                return GeoPoint(search.latitude, search.longitude)
            } else {
                return GeoPoint(info?.coordinates?.latitude ?: 0.0, info?.coordinates?.longitude ?: 0.0)
            }
        }

    fun reloadCurrentLocation() {
        // Throws if the location manager has no selected id.
        loadLocation(checkNotNull(locationManager.selectedId))
    }

    /**
     * When the id names no known location, currentLocation keeps its previous value. A default location
     * must exist, or checkNotNull throws.
     */
    fun loadLocation(locationId: String) {
        this.locationId = locationId
        val location = LocationInfos.find(locationManager.resolveId(locationId))
        if (location != null) {
            currentLocation = location
        }
        defaultLocation = LocationInfos.get(checkNotNull(locationManager.resolveId(locationId)))
    }

    fun isNight(time: Long, locationInfo: LocationInfo): Boolean {
        astronomy.setTime(time)
        // It is night when the sun's altitude is below zero. This throws when the location has no
        // coordinates.
        return astronomy.getSunPosition(checkNotNull(locationInfo.coordinates)).altitude < 0.0
    }

    fun onCurrentProviderSelected(inputProviderId: String, clearStation: Boolean, applyNow: Boolean) {
        var providerId: String? = inputProviderId
        // Both "default" and "" mean no override and are stored as null.
        if (providerId == "default" || providerId == "") {
            providerId = null
        }
        log("WeatherSettingsUtil", "onCurrentProviderSelected: $providerId, apply=$applyNow")
        currentLocation?.let {
            it.setProviderId(
                "current",
                providerId
            )
            if (clearStation) {
                it.stationInfo = null
            }
            if (applyNow) {
                it.apply()
            }
        }
        // The manager is saved even when no location is loaded.
        if (applyNow) {
            locationManager.saveLocations()
            locationManager.invalidate()
            locationManager.apply()
        }
    }

    fun onForecastProviderSelected(inputProviderId: String, applyNow: Boolean) {
        log("WeatherSettingsUtil", "onForecastProviderSelected: $inputProviderId, apply=$applyNow")
        var providerId: String? = inputProviderId
        if (providerId == "default" || providerId == "") {
            providerId = null
        }
        currentLocation?.let {
            it.setProviderId("forecast",providerId)
            if (applyNow) {
                it.apply()
            }
        }

        if (applyNow) {
            locationManager.saveLocations()
            locationManager.invalidate()
            locationManager.apply()
        }
    }

    fun onStationSelected(providerId: String?, station: LocationInfo2?, applyNow: Boolean) {
        log("WeatherSettingsUtil", "onStationSelected: providerId=$providerId, st=$station, apply=$applyNow")
        currentLocation?.let {
            // The provider id is stored as given, with no mapping of "default".
            it.setProviderId("current", providerId)
            it.stationInfo = station
            if (applyNow) {
                it.apply()
            }
        }
    }

    fun resetProvider(request: String) {
        currentLocation?.let {
            it.setProviderId(request, null)
            // Resetting "current" also clears the station; any other request leaves the station as
            // it is.
            if (request == "current") {
                it.stationInfo = null
            }
            it.apply()
        }
    }
}
