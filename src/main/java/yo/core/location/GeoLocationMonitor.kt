/*
 * Tracks the device position through a LocationMonitor and keeps the manager's geo location in
 * step with it. Fixes arrive on the service's location signal in onLocationChange: one more than
 * 500 m from the stored point goes to the manager's LocationProvider, while a nearer one just
 * answers waiting requests with currentInfo. Resolved places come back through
 * onLocationInfoKnown, which updates the geo location, fires locationChangedSignal and completes
 * the waiting requests. Continuous monitoring runs only while acquireMonitoring holders or waiting
 * LocationRequestTasks exist. setLocationService must come before anything that reaches
 * getLocationService.
 */
package yo.core.location

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.event.FunctionSignal
import rs.core.json.JsonUtil
import rs.core.location.LocationData
import rs.core.location.LocationMonitor
import rs.core.location.LocationTask
import rs.core.p
import rs.core.system.DeviceInfo
import rs.core.task.TaskEvent
import rs.core.time.TimeUtil
import rs.core.util.GeoUtil
import yo.core.AppBuild
import yo.core.StoreType
import yo.core.weather.WeatherManager
import yo.core.weather.cache.WeatherCacheLoadTask

class GeoLocationMonitor(private val locationManager: LocationManager2) {
    private var started: Boolean = false
    /**
     * Gives access to location object, returned by provider.
     */
    private var locationService: LocationMonitor? = null
    /**
     * One-shot position request started by acquireMonitoring while continuous monitoring is off;
     * while it is non-null no second one is started.
     */
    private var androidRequestTask: LocationTask? = null
    /**
     * Number of acquireMonitoring calls not yet matched by releaseMonitoring; any nonzero value
     * makes monitoring wanted.
     */
    private var monitoringRequestCount = 0

    /**
     * loaded geo location info
     */
    var currentInfo: LocationInfo? = null
        private set

    /**
     * Where geolocation last put the user.
     */
    val locationId: String?
        get() = locationManager.geoLocation.locationId

    /**
     * fires on location change
     */
    val locationChangedSignal = FunctionSignal<GeoLocationMonitor>()
    /**
     * Location ids ordered oldest first and newest last, capped at 50 by onLocationInfoKnown.
     */
    val visitedLocations = ArrayList<String>()
    /**
     * Requests waiting for an answer; each is completed by this monitor and then removes itself
     * through removeRequestTask.
     */
    private val requestTasks = ArrayList<LocationRequestTask>()

    /**
     * Monitoring is wanted only when location is enabled, an acquirer or waiting request exists
     * and the device is connected; start or stop is called only when that differs from the
     * service's current state, so repeated calls cost nothing.
     */
    private fun updateMonitoring() {
        val needMonitoring = isLocationEnabled &&
            (monitoringRequestCount != 0 || requestTasks.size != 0) && DeviceInfo.isConnected()
        if (debugLogging) p("GeoLocationMonitor.updateMonitoring(), needMonitoring=" + needMonitoring)
        if (getLocationService().isMonitoring() == needMonitoring) {
            // No change
            return
        }
        if (!needMonitoring) {
            getLocationService().stopMonitoring()
        } else {
            getLocationService().startMonitoring()
        }
    }

    /**
     * Kept in fields so that setLocationService can unsubscribe these exact instances.
     */
    private val onLocationListener: (LocationData?) -> Unit = { handleLocation(it) }

    private val onErrorListener: (RsError) -> Unit = { handleLocationError(it) }

    /**
     * A null fix fails checkNotNull with an IllegalStateException.
     */
    private fun handleLocation(c: LocationData?) {
        onLocationChange(checkNotNull(c))
    }

    /**
     * Clearing the field lets a later acquireMonitoring start a new request; updateMonitoring then
     * decides whether continuous monitoring takes over.
     */
    private fun onAndroidRequestFinished(event: TaskEvent) {
        androidRequestTask = null
        updateMonitoring()
    }

    private val onReadyListener: () -> Unit = { refreshLocationManager() }

    /**
     * True when the stored point is unknown (either coordinate NaN) or the fix is more than 500 m
     * away; for example 300 m gives false, 800 m gives true.
     */
    private fun isSignificantlyAway(lat: Double, lon: Double, c: LocationData): Boolean {
        val latitude = c.getLatitude()
        val longitude = c.getLongitude()
        var result = true
        if (!lat.isNaN() && !lon.isNaN()) {
            val distance = GeoUtil.distance(lat, lon, latitude, longitude)
            result = distance > 500.0
            if (debugLogging) {
                if (!LocationMonitor.quietLogging) p(
                    "GoogleGeoLocationMonitor.isSignificantlyAway(), " + ((if (result) "need download" else "no need to download")) + "\n" +
                        "distance between location and last lastGeoLocation is " + distance + " meters"
                )
            }
        }
        return result
    }

    private fun onLocationChange(c: LocationData) {
        if (debugLogging) {
            p(
                "GeoLocationMonitor.locationChange(), " + c.getLatitude() + "," + c.getLongitude() + ", accuracy=" + c.getAccuracy())
        }
        val geoLocation = locationManager.geoLocation
        val needDownload = isSignificantlyAway(geoLocation.latitude, geoLocation.longitude, c)
        if (needDownload) {
            p("Significant location-change, " + c.getLatitude() + "," + c.getLongitude() + ", accuracy=" + c.getAccuracy() +
                ", distance=" + GeoUtil.distance(geoLocation.latitude, geoLocation.longitude, c.getLatitude(), c.getLongitude()))
        }
        val provider: LocationProvider = checkNotNull(locationManager.getLocationProvider())
        val downloaderBusy: Boolean = provider.isEnabled
        // A nearby fix only refreshes updateTime, keeping the stored location current.
        if (!needDownload) {
            geoLocation.updateTime = TimeUtil.now()
        }
        if (needDownload) {
            // The provider resolves the fix to a place; SimpleLocationInfoDownloader reports it
            // back through onLocationInfoKnown.
            provider.notifyLocation(c, false)
        }
        else {
            // Iterates a copy because completing a task finishes it, and its doFinish removes it
            // from requestTasks.
            val tasks = ArrayList(requestTasks)
            for (task in tasks) {
                task.complete(currentInfo, null)
            }
        }
        return
    }

    private fun failRequestTasks(error: RsError?) {
        // Copied for the same reason: each completed task removes itself from requestTasks.
        val array = requestTasks.toTypedArray()
        for (task in array) {
            task.complete(null, error)
        }
    }

    private fun handleLocationError(error: RsError) {
        failRequestTasks(error)
    }

    private fun refreshLocationManager() {
        locationManager.refresh()
    }

    /**
     * The previous service is detached and disposed so it stops feeding this monitor; passing the
     * same instance again does nothing.
     */
    fun setLocationService(service: LocationMonitor) {
        if (locationService == service) return
        val current = locationService
        if (current != null) {
            current.getLocationSignal().unsubscribe(onLocationListener)
            current.getErrorSignal().unsubscribe(onErrorListener)
            current.getReadySignal().remove(onReadyListener)
            current.dispose()
        }
        locationService = service
        service.getLocationSignal().subscribe(onLocationListener)
        service.getErrorSignal().subscribe(onErrorListener)
        service.getReadySignal().subscribe(onReadyListener)
        locationManager.onLocationServiceChanged()
    }

    /**
     * With no geo id, currentInfo is left as is; a known id is appended only if missing, without
     * moving it to the end.
     */
    fun updateCurrentInfo() {
        val geoLocation = locationManager.geoLocation
        val id = geoLocation.locationId
        if (id != null) {
            currentInfo = LocationInfos.find(id)
            if (!visitedLocations.contains(id)) visitedLocations.add(id)
        }
    }

    /**
     * Each id becomes an object with an "id" key, the shape loadVisitedLocations reads back.
     */
    fun saveVisitedLocations(parent: MutableList<JsonObject?>) {
        for (id in visitedLocations) {
            val obj = LinkedHashMap<String, JsonElement>()
            JsonUtil.put(obj, "id", id)
            parent.add(JsonObject(obj))
        }
    }

    /**
     * Throws NullPointerException until setLocationService has run.
     */
    fun getLocationService(): LocationMonitor {
        val result = locationService
        if (result == null) throw NullPointerException("locationService is not assigned yet")
        return result
    }

    fun onLocationInfoKnown(lat: Double, lon: Double, altitude: Double, accuracy: Float, info: LocationInfo) {
        val id = info.id
        // Moves the id to the end; when that makes 51 entries the oldest at index 0 is dropped,
        // leaving 50.
        val index = visitedLocations.indexOf(id)
        if (index != -1) visitedLocations.removeAt(index)
        visitedLocations.add(id)
        val count = visitedLocations.size
        if (count > 50) {
            visitedLocations.removeAt(0)
        }
        currentInfo = info
        if (debugLogging) p("locationInfoKnown(), id=" + id + ", name=" + info.name)
        // The info must already be registered in LocationInfos, or this throws.
        checkNotNull(LocationInfos.find(id)) { "LocationInfo is null for locationId=" + id }
        val geoLocation = locationManager.geoLocation
        geoLocation.setLatLon(lat, lon)
        geoLocation.altitude = altitude
        geoLocation.accuracy = accuracy
        // oldId is the incoming id resolved and normalized, newId the stored geo id normalized,
        // oldFixedId the stored geo id resolved and normalized.
        val oldId = GeoIds.normalize(locationManager.resolveId(id))
        val newId = GeoIds.normalize(geoLocation.locationId)
        val oldFixedId = GeoIds.normalize(locationManager.resolveId(geoLocation.locationId))
        p("locationInfoKnown()" + ", lat=" + lat + ", lon=" + lon + ", id=" + id + ", title=" + info.name)
        // Different resolved ids mean a move to another place. The previous place is removed from
        // the manager only if it had been current over two hours (updateTime minus changeTime
        // above 7,200,000 ms, e.g. 2.5 h), then changeTime restarts.
        if (oldFixedId != oldId) {
            if (oldFixedId != null && !TimeUtil.isUnset(geoLocation.changeTime) && !TimeUtil.isUnset(geoLocation.updateTime)) {
                val oldTsAge = geoLocation.updateTime - geoLocation.changeTime
                val maxAge = 2 * 60 * 60 * 1000L
                if (oldTsAge > maxAge) {
                    locationManager.removeLocation(oldFixedId)
                }
            }
            geoLocation.changeTime = TimeUtil.now()
        }
        // Writes the raw incoming id whenever it differs from the normalized stored one.
        if (newId != id) {
            geoLocation.locationId = id
        }
        geoLocation.updateTime = TimeUtil.now()
        // The manager is applied, then listeners are notified, then waiting requests get the info
        // through a copied list.
        locationManager.apply()
        locationChangedSignal.fire(this)
        val list = ArrayList(requestTasks)
        for (task in list) {
            task.complete(info, null)
        }
        return
    }

    fun removeRequestTask(task: LocationRequestTask?) {
        // Called from LocationRequestTask.doFinish; dropping the last waiting task can stop
        // monitoring when nobody acquired it.
        requestTasks.remove(task)
        updateMonitoring()
    }

    fun addRequestTask(task: LocationRequestTask) {
        requestTasks.add(task)
        if (started) {
            val provider = locationManager.getLocationProvider()
            checkNotNull(provider)
            if (currentInfo != null && !provider.isEnabled) {
                task.complete(currentInfo, null)
            }
            return
        }
        // Registering counts toward needMonitoring, so a waiting request can switch monitoring on.
        updateMonitoring()
    }

    fun loadVisitedLocations(array: JsonArray?) {
        // Cleared first, so a null array leaves the list empty; elements without a string id are
        // skipped.
        visitedLocations.clear()
        if (array == null) return
        for (element in array) {
            val id = JsonUtil.getString(element, "id")
            if (id != null) visitedLocations.add(id)
        }

        // With verbose logging, each visited id starts a cache load of its current weather only to
        // log its name and download time.
        if (verboseLogging) {
            p("visitedLocations read...")
            for (id in visitedLocations) {
                val task = WeatherCacheLoadTask(WeatherManager.createWeatherRequest(id, "current"))
                task.onFinishCallbackFun = { logVisitedLocation(id, task) }
                task.start()
            }
        }
    }

    fun suspendService() {
        val locationService = locationService
        // Both suspendService and resumeService do nothing when no service is assigned.
        locationService?.pause()
    }

    /**
     * Call to cancel registered using [.acquireMonitoring]
     */
    fun releaseMonitoring() {
        // Calls must pair with acquireMonitoring; an extra release throws instead of going
        // negative.
        if (monitoringRequestCount == 0) throw IllegalStateException("monitoringRequestCount is 0")
        monitoringRequestCount--
        updateMonitoring()
    }

    fun resumeService() {
        val locationService = locationService
        locationService?.resume()
    }

    /**
     * Called to enable monitoring, there is a counter, see [.releaseMonitoring] to stop
     */
    fun acquireMonitoring() {
        // Counting first matters: when the one-shot request ends, updateMonitoring sees the
        // nonzero count and can keep monitoring on.
        monitoringRequestCount++
        if (getLocationService().isMonitoring()) {
            return
        }
        if (androidRequestTask != null) {
            // already requested
            return
        }
        // Neither monitoring nor a request is active, so a one-shot request starts; continuous
        // monitoring is considered only when it finishes.
        startAndroidRequest()
    }

    private fun startAndroidRequest() {
        if (androidRequestTask != null) {
            throw IllegalStateException("androidLocationRequestTask is already running")
        }
        androidRequestTask = getLocationService().createRequestTask()
        val task = androidRequestTask
        if (task != null) {
            // once drops the handler after the first finish.
            task.onFinishSignal.once { onAndroidRequestFinished(it) }
            task.start()
        }
    }

    private fun logVisitedLocation(id: String, task: WeatherCacheLoadTask) {
        val info = LocationInfos.find(id)
        val name = info?.name
        val responseData = task.record
        p("vl: " + name + " (" + id + ")" +
            (if (responseData != null) ", current.downloaded=" + TimeUtil.format(
                TimeUtil.toLocal(responseData.downloadGmt)
            ) + ")" else null))
    }

    companion object {

        @JvmField
        var debugLogging: Boolean = false
        private var verboseLogging = false

        /**
         * Off stops monitoring the device location.
         */
        private var isLocationEnabled = true

        @JvmStatic
        fun setLocationEnabled(value: Boolean) {
            isLocationEnabled = value
        }

        /**
         * Picks the provider name from AppBuild.storeType; StoreType.HUAWEI gets its own name,
         * every other store the default.
         */
        fun getProviderName(): String {
            if (AppBuild.storeType === StoreType.HUAWEI) return "huawei_fused"
            return "google_fused"
        }

        fun setVerboseLogging(value: Boolean) {
            verboseLogging = value
        }
    }
}
