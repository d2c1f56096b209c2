package yo.core.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import android.content.Context
import androidx.core.location.LocationManagerCompat
import rs.core.App
import rs.core.Platform
import rs.core.android.PermissionUtil
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.json.JsonUtil
import rs.core.task.Task2
import rs.core.time.RsTimer
import rs.core.time.TimeUtil
import java.util.Locale

/**
 * The user's locations: home (fixed, or found by geolocation), the selected one and the recent
 * list. Changes collect in a LocationFilterState and go out through onChange on apply(); the
 * repository stores the state.
 */
class LocationManager2 {
    enum class Status {
        NONE, GLOBAL_ADDED
    }

    class RecentInfo(@JvmField var isFavorite: Boolean)

    /**
     * Where geolocation last put the user.
     */
    class GeoLocation {
        var latitude = Double.NaN
            private set
        var longitude = Double.NaN
            private set
        var altitude = Double.NaN
        var accuracy = Float.NaN
        var locationId: String? = null
            set(value) {
                if (field == value) return
                field = value
                changed = true
            }
        var updateTime = 0L
        var changeTime = 0L

        /**
         * The landscape chosen for wherever geolocation puts the user.
         */
        var landscapeId: String? = null
            set(value) {
                if (field == value) return
                field = value
                changed = true
            }

        /**
         * The landscape stays when the place changes.
         */
        var isLandscapeFixed = false
        private var changed = false

        /**
         * Weather providers that an older record kept for the geolocated place, by request id
         * ("current", "forecast"), until the migration moves them to the global choice.
         */
        private val providerIds = HashMap<String, String>()

        fun get(requestId: String): String? = providerIds[requestId]

        fun set(requestId: String, providerId: String?) {
            if (providerId == null) providerIds.remove(requestId) else providerIds[requestId] = providerId
            changed = true
        }

        fun setLatLon(lat: Double, lon: Double) {
            latitude = lat
            longitude = lon
            changed = true
        }

        fun toJson(map: MutableMap<String, JsonElement>) {
            JsonUtil.putString(map, "locationId", locationId)
            JsonUtil.putString(map, "landscapeId", landscapeId)
            if (isLandscapeFixed) JsonUtil.putString(map, "isLandscapeFixed", "true")
            if (!latitude.isNaN()) JsonUtil.putString(map, "latitude", latitude.toString())
            if (!longitude.isNaN()) JsonUtil.putString(map, "longitude", longitude.toString())
            if (!altitude.isNaN()) JsonUtil.putString(map, "altitude", altitude.toString())
            if (!accuracy.isNaN()) JsonUtil.putString(map, "accuracy", accuracy.toString())
            JsonUtil.putString(map, "updateTime", TimeUtil.formatTimestamp(updateTime))
            JsonUtil.putString(map, "changeTime", TimeUtil.formatTimestamp(changeTime))
            for ((requestId, providerId) in providerIds) JsonUtil.putString(map, requestId, providerId)
        }

        /**
         * Reads the saved geolocation, or the older "lastGeoLocation" record when there is none.
         */
        fun load(json: JsonObject?, cacheJson: JsonObject?) {
            val o = json ?: cacheJson ?: return
            locationId = JsonUtil.getString(o, "locationId")?.let { GeoIds.normalize(it) }
            landscapeId = JsonUtil.getString(o, "landscapeId")
            isLandscapeFixed = JsonUtil.getString(o, "isLandscapeFixed") == "true"
            latitude = JsonUtil.getString(o, "latitude")?.toDoubleOrNull() ?: Double.NaN
            longitude = JsonUtil.getString(o, "longitude")?.toDoubleOrNull() ?: Double.NaN
            altitude = JsonUtil.getString(o, "altitude")?.toDoubleOrNull() ?: Double.NaN
            accuracy = JsonUtil.getString(o, "accuracy")?.toFloatOrNull() ?: Float.NaN
            updateTime = TimeUtil.parseTimestamp(JsonUtil.getString(o, "updateTime"))
            changeTime = TimeUtil.parseTimestamp(JsonUtil.getString(o, "changeTime"))
            providerIds.clear()
            for (requestId in arrayOf("current", "forecast")) {
                JsonUtil.getString(o, requestId)?.let { providerIds[requestId] = it }
            }
            changed = true
        }

        internal fun takeChange(): Boolean {
            val result = changed
            changed = false
            return result
        }
    }

    @JvmField
    val onChange = FunctionSignal<DeltaEvent>()

    val repository = LocationRepository(this)

    val geoLocationMonitor = GeoLocationMonitor(this)

    val geoLocation = GeoLocation()

    val geoLocationInfo: GeoLocation
        get() = geoLocation

    var ipLocation: LocationIdStore? = null

    /**
     * An IP location request was started in this run (createIpLocationTask).
     */
    var isIpLocationRequested = false
        private set

    /**
     * The app holds the device location permission.
     */
    val isGeoLocationPermitted: Boolean
        get() = PermissionUtil.instance.hasLocationPermission()

    /**
     * Geolocation has found the device at least once (its coordinates are known).
     */
    fun isAnyLocationAvailable(): Boolean = !geoLocation.latitude.isNaN()

    /**
     * The device's location service is switched on.
     */
    fun isLocationServiceEnabled(): Boolean {
        val service = Platform.getContext().getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        return LocationManagerCompat.isLocationEnabled(service)
    }

    /**
     * The home's info. Setting it (the first place the window found for the device) makes that
     * place the fixed home and announces it.
     */
    var currentLocationInfo: LocationInfo?
        get() = home
        set(value) {
            homeLocationId = value?.id
            apply()
        }

    var recentIds = ArrayList<String>()

    val recentInfos = HashMap<String, RecentInfo>()

    /**
     * The home the user fixed, or null. Java reads it as getFixedHomeId(); its getHomeLocationId()
     * is the home in use.
     */
    @get:JvmName("getFixedHomeId")
    var homeLocationId: String? = null
        set(value) {
            if (field == value) return
            field = value
            delta().isHome = true
        }

    var selectedId: String? = null
        set(value) {
            if (field == value) return
            field = value
            delta().isSelection = true
        }

    var isGeoLocationEnabled = false
        set(value) {
            if (field == value) return
            field = value
            delta().isHome = true
        }

    var addedStatus = Status.NONE
        private set

    /**
     * The load task while the manager loads, else null.
     */
    var pendingTask: Task2? = null
        private set

    lateinit var timer: RsTimer
        private set

    private var locationProvider: LocationProvider? = SimpleLocationInfoDownloader("geo_location")
    private var locationInfoDownloader: LocationCallback2? = null
    private var pendingDelta: LocationFilterState? = null
    private var loading = false
    private var ready = false
    private val infoLoader = InfoLoader()

    /**
     * The geolocated home last announced; a new place found there is a change of home.
     */
    private var geoHomeId: String? = null

    /**
     * The home found for the user: the geolocated one when geolocation is on and has found a
     * place, else the fixed home; null on a first start until one is found.
     */
    fun findHomeLocationId(): String? {
        if (isGeoLocationEnabled) {
            val id = geoLocation.locationId
            if (id != null) return id
        }
        return homeLocationId
    }

    /**
     * The home in use: the found one, else Oxford, the place the load always adds and the purge
     * never removes (LocationManagerLoadTask.addOxford), so "#home" always resolves. Java reads it
     * as getHomeLocationId().
     */
    @get:JvmName("getHomeLocationId")
    val homeId: String
        get() = findHomeLocationId() ?: DEFAULT_HOME_ID

    val isFixedHome: Boolean
        get() = homeLocationId != null

    /**
     * The fixed home's info; null while the user has none.
     */
    val fixedHome: LocationInfo?
        get() = LocationInfos.find(homeLocationId)

    val home: LocationInfo?
        get() = LocationInfos.find(homeId)

    /**
     * The user's list of locations.
     */
    val locationIds: List<String>
        get() = recentIds

    /**
     * The places geolocation visited, saved with the manager.
     */
    val savedLocations = SavedLocations()

    /**
     * Geolocation has a fix whose location info is still being found.
     */
    val isDetecting: Boolean
        get() = locationProvider?.isEnabled == true

    /**
     * The found home's info, null while no home is known (a first start before geolocation, the
     * IP lookup or the user gives one).
     */
    fun getLocation(): LocationInfo? = LocationInfos.find(findHomeLocationId())

    fun setGeoLocationProvider(provider: LocationProvider) {
        locationProvider = provider
    }

    /**
     * Location info loads go to the downloader when one is set.
     */
    fun setLocationInfoDownloader(downloader: LocationCallback2) {
        locationInfoDownloader = downloader
    }

    fun start() {
        val t = RsTimer(60 * 1000L)
        t.start()
        timer = t
    }

    fun isReady(): Boolean = ready

    fun setLoadTask(task: Task2?) {
        pendingTask = task
    }

    fun beginLoad() {
        loading = true
    }

    fun finishLoad() {
        loading = false
        ready = true
        delta().isAll = true
        apply()
    }

    fun setAddedStatus(status: Status) {
        addedStatus = status
    }

    /**
     * "#home" to the home in use; other ids normalized. Null for null or an unknown home.
     */
    /**
     * The id of the location in view: the selected one, "#home" resolved to the home in use; null
     * for an unknown home.
     */
    val currentLocationId: String?
        get() = resolveId(selectedId ?: "#home")

    fun resolveId(id: String?): String? {
        if (id == null) return null
        if (id == "#home") return homeId
        return GeoIds.normalize(id)
    }

    /**
     * The id of the location's city when it is a district, else its own; null when its info is unknown.
     */
    fun getParentId(id: String?): String? = LocationInfos.find(resolveId(id))?.parent?.id

    /**
     * Adds ids to the recent list, after the favorites, skipping those already there.
     */
    fun addAll(ids: List<String>, isFavorite: Boolean) {
        for (id in ids) {
            val normalized = GeoIds.normalize(id)
            if (recentInfos.containsKey(normalized)) continue
            recentIds.add(normalized)
            recentInfos[normalized] = RecentInfo(isFavorite)
        }
        delta().setRecents(true)
    }

    fun getRecents(): List<String> = recentIds

    fun containsId(id: String?): Boolean = id != null && recentIds.contains(GeoIds.normalize(id))

    fun isFavorite(id: String?): Boolean = recentInfos[GeoIds.normalize(id)]?.isFavorite == true

    /**
     * A location not yet in the list is added at its end.
     */
    fun setFavorite(id: String, favorite: Boolean) {
        val normalized = GeoIds.normalize(id)
        if (!recentIds.contains(normalized)) recentIds.add(normalized)
        recentInfos.getOrPut(normalized) { RecentInfo(favorite) }.isFavorite = favorite
        delta().setRecents(true)
    }

    /**
     * Puts the location at the top of the list, keeping its favourite mark.
     */
    fun addRecent(id: String) {
        val normalized = GeoIds.normalize(id)
        recentIds.remove(normalized)
        recentIds.add(0, normalized)
        recentInfos.getOrPut(normalized) { RecentInfo(false) }
        delta().setRecents(true)
    }

    fun moveRecent(from: Int, to: Int) {
        recentIds.add(to, recentIds.removeAt(from))
        delta().setRecents(true)
    }

    fun removeRecent(index: Int) {
        recentInfos.remove(recentIds.removeAt(index))
        delta().setRecents(true)
    }

    /**
     * Puts a removed location back at its place, or last when the list got shorter.
     */
    fun insertRecent(position: Int, id: String) {
        val normalized = GeoIds.normalize(id)
        if (recentIds.contains(normalized)) return
        recentIds.add(position.coerceAtMost(recentIds.size), normalized)
        recentInfos[normalized] = RecentInfo(false)
        delta().setRecents(true)
    }

    fun commit() = apply()

    fun removeLocation(id: String) {
        val normalized = GeoIds.normalize(id)
        if (recentIds.remove(normalized)) {
            recentInfos.remove(normalized)
            delta().setRecents(true)
        }
        if (homeLocationId == normalized) homeLocationId = null
        if (selectedId == normalized) selectedId = "#home"
        apply()
        saveLocations()
    }

    fun resetHome() {
        homeLocationId = null
        isGeoLocationEnabled = false
        selectedId = "#home"
        apply()
    }

    fun selectLocation(id: String, isUserSelect: Boolean) {
        selectedId = if (id == "#home") id else GeoIds.normalize(id)
        apply()
    }

    fun getLocationProvider(): LocationProvider? = locationProvider

    fun onLocationServiceChanged() {
        delta().setPermission(true)
        apply()
    }

    fun refresh() {
        delta().setPermission(true)
        apply()
    }

    fun getInfoLoader(): InfoLoader = infoLoader

    /**
     * Starts asking the world server where the device's network address lies (a request with
     * neither id nor coordinates); the place found is kept as ipLocation and saved.
     */
    fun createIpLocationTask(): LocationInfoLoadTask {
        isIpLocationRequested = true
        val request = ServerLocationInfoRequest()
        request.clientItem = "ip"
        val task = LocationInfoLoadTask(request)
        task.forceServer = true
        task.onFinishSignal.addOnce {
            val info = task.locationInfo
            if (task.isSuccess && info != null) {
                (ipLocation ?: LocationIdStore().also { ipLocation = it }).locationId = info.id
                saveLocations()
            }
        }
        task.start()
        return task
    }

    /**
     * Marks everything changed; the change goes out on apply().
     */
    fun invalidate() {
        delta().isAll = true
    }

    /**
     * Announces the collected changes, if any, and asks the repository to save.
     */
    fun apply() {
        App.threadController.checkThread()
        if (geoLocation.takeChange()) delta().isLastGeoLocation = true
        val geoHome = geoLocation.locationId.takeIf { isGeoLocationEnabled }
        if (geoHome != geoHomeId) delta().isHome = true
        geoHomeId = geoHome
        val delta = pendingDelta ?: return
        pendingDelta = null
        if (loading) return
        repository.requestFullSave()
        onChange.fire(DeltaEvent(Event.CHANGE, delta))
    }

    fun saveLocations() {
        repository.requestFullSave()
    }

    private fun delta(): LocationFilterState = pendingDelta ?: LocationFilterState().also { pendingDelta = it }

    /**
     * Loads location info from the world server again, when its digest says it changed.
     */
    inner class InfoLoader {
        private val tasks = HashMap<String, LocationInfoLoadTask>()

        fun load(id: String, clientItem: String) {
            val normalized = GeoIds.normalize(id)
            locationInfoDownloader?.let {
                it.onLocationResult(normalized, clientItem)
                return
            }
            if (tasks.containsKey(normalized)) return
            val request = ServerLocationInfoRequest(normalized)
            request.clientItem = clientItem
            request.background = true
            val task = LocationInfoLoadTask(request)
            task.forceServer = true
            tasks[normalized] = task
            task.onFinishSignal.addOnce { tasks.remove(normalized) }
            task.start()
        }
    }

    inner class SavedLocations {
        val ids: List<String>
            get() = geoLocationMonitor.visitedLocations
    }

    companion object {
        /**
         * Oxford's id, as LocationManagerLoadTask.OXFORD_JSON has it.
         */
        const val DEFAULT_HOME_ID = "gn:2640729"

        /**
         * A coordinate (or any degree value) as the servers take it: four decimals, a dot.
         */
        @JvmStatic
        fun formatDouble(value: Double): String = String.format(Locale.US, "%.4f", value)
    }
}
