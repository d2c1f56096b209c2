/*
 * Mirrors a location selection made on the main thread onto the selector's own thread, which is
 * captured from App at construction. The main-thread state (selectedId, mainInfo, isHomeSelected)
 * is set in selectLocation and in the manager listener. Those callers snapshot what they need,
 * seal a LocationInfo and post the values to the selector thread, where currentInfo, sourceId and
 * the other fields are written. Changes gather in a LocationDelta that publishPending fires once
 * through dispatcher. selectLocation must run first, because it registers the manager and info
 * listeners; dispose and clearSelection run on the selector thread and undo them.
 */
package yo.core.location

import rs.core.App
import rs.core.astro.AstroCalculator
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.system.DeviceInfo
import rs.core.system.PlatformFeatures
import rs.core.thread.ThreadHost
import rs.core.time.TimeUtil
import yo.core.location.weather.WeatherUpdateFlags
import yo.core.location.weather.LocationWeatherManager
import yo.core.options.GeneralOptions

/**
 * Three listeners feed the pending delta: location manager changes, changes of the selected
 * LocationInfo, and weather updates.
 */
@Suppress("PrivatePropertyName")
class LocationSelector(locationManager: LocationManager2, @JvmField val clientItem: String) {
    private val locationManager: LocationManager2
    @JvmField
    val dispatcher = FunctionSignal<Any?>()
    @JvmField
    val client: String = clientItem
    /**
     * Created on demand by getPendingDelta and set back to null by publishPending, so flags set
     * between two publishes travel in one event.
     */
    private var pendingDelta: LocationDelta? = null
    /**
     * Construction throws NullPointerException on a thread that App has no controller for.
     */
    @get:JvmName("threadControllerProperty")
    val threadController: ThreadHost =
        App.currentControllerOrNull() ?: throw NullPointerException("threadController is null")
    /**
     * selectedId, mainInfo and isHomeSelected belong to the main thread; their getters assert it.
     */
    private var selectedId: String? = null
    private var mainInfo: LocationInfo? = null
    private var isHomeSelected = false
    /**
     * From here on, the fields are written inside blocks posted to threadController.
     */
    private var currentLocationId: String? = null
    private var isCustomSelect = false
    private var sourceId: String? = null
    private var currentInfo: LocationInfo? = null
    private var isSelecting = false
    private var homeMissing = false
    fun setGps(value: Boolean) {
        isGps = value
    }

    fun isGps(): Boolean {
        return isGps
    }

    private var isGps = false
    var searchRadius = 0f
    private var isDisposed = false
    private var weatherInfoId: String? = null
    @JvmField
    val weatherLocation: LocationWeatherManager
    private var isListening = false

    @Suppress("PrivatePropertyName")
    private val M_MANAGER_LISTENER = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            App.getMainThreadController().assertThread()
            if (isDisposed) return
            val e = value.delta as LocationFilterState
            if ((e.isAll || e.isHome) && getSelectedId() != null) {
                // Throws if the selected id no longer resolves. A missing LocationInfo is handled
                // as in selectLocation.
                val id = checkNotNull(getLocationManager().resolveId(getSelectedId()))
                val locationInfo =
                    LocationInfos.find(id)
                if (getMainInfo() != locationInfo) {
                    getMainInfo()?.onChange?.removeListener(M_INFO_LISTENER)
                    locationInfo?.onChange?.addListener(M_INFO_LISTENER)
                    mainInfo = locationInfo
                }
                val isHome = "#home" == getSelectedId() && getLocationManager().isGeoLocationEnabled
                isHomeSelected = isHome
                val weatherLocationId = getLocationManager().home?.parent?.id
                val isIdRemoved = getLocationManager().findHomeLocationId() == null
                val isAutoHome = shouldAutoSelectHome(checkNotNull(getSelectedId()))
                // searchRadius is filled from the info's timeZone, or NaN when there is no info.
                val searchRadius1 = locationInfo?.timeZone ?: Float.NaN
                val isCustomSelect1 = locationInfo != null && (locationInfo.id == "#home" || locationInfo.id == getLocationManager().homeId)
                // A copy is made only when the selector runs on another thread, and it is sealed
                // before being posted.
                val info = if (!threadController.isCurrentThread) locationInfo?.copy() else locationInfo
                info?.seal()
                threadController.post {
                    if (isDisposed) return@post
                    setGps(isAutoHome)
                    searchRadius = searchRadius1
                    isCustomSelect = isCustomSelect1
                    sourceId = id
                    if (info != null) {
                        // The selector keeps its own LocationInfo built from the sealed snapshot.
                        // The info listener later updates that object in place with copyFrom.
                        val copy = LocationInfo(null)
                        copy.copyFrom(info)
                        currentInfo = copy
                    }
                    isSelecting = isHome
                    weatherInfoId = weatherLocationId
                    homeMissing = isIdRemoved
                    getPendingDelta().all = e.isAll
                    getPendingDelta().home = e.isHome
                    publishPending()
                }
                // Runs right after posting, on the main thread, without waiting for the posted
                // block.
                weatherLocation.reloadAll()
            }
        }
    }

    /**
     * Fires when the selected LocationInfo changes. It needs mainInfo to be set and throws
     * otherwise.
     */
    @Suppress("PrivatePropertyName") private val M_INFO_LISTENER = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            App.getMainThreadController().assertThread()
            val e = (value as DeltaEvent).delta as LocationInfoState
            if (isDisposed) return
            val locationInfo = getMainInfo() ?: error("myMainInfo is null")
            val searchRadius = locationInfo.timeZone
            var info = locationInfo
            if (!threadController.isCurrentThread) {
                info = locationInfo.copy()
            }
            info.seal()
            val result = info
            threadController.post {
                if (isDisposed) return@post
                this@LocationSelector.searchRadius = searchRadius
                // When there is no currentInfo, nothing is copied, but finishUpdate still
                // publishes the current flag.
                if (getCurrentInfo() != result) {
                    getCurrentInfo()?.copyFrom(result)
                }
                finishUpdate()
            }
            weatherLocation.onLocationChanged(e)
        }
    }

    /**
     * Runs on the selector thread. If two weather updates arrive before a publish, they merge into
     * one set of flags with all = true.
     */
    @Suppress("PrivatePropertyName") private val M_WEATHER_LISTENER = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            threadController.assertThread()
            val e = (value as DeltaEvent).delta as WeatherUpdateFlags
            if (getPendingDelta().weather != null) {
                val flags = WeatherUpdateFlags()
                flags.all = true
                getPendingDelta().weather = flags
            } else {
                val flags = e
                getPendingDelta().weather = flags
            }
            publishPending()
        }
    }

    fun getWeatherLocationId(): String? {
        threadController.assertThread()
        // During a selection the id snapshotted on the main thread wins. Otherwise the weather is
        // the parent's (the city of a district), or none without current info.
        if (isSelectingNow()) {
            val id = weatherInfoId
            if (id != null) return id
        }
        val info = getCurrentInfo()
        return if (info != null) {
            info.parent.id
        } else null
    }

    /**
     * The main thread's side of the selection, read by the weather providers' requests there: the
     * resolved id of the selected location, its info and the weather location id (its parent, the
     * city of a district, as getWeatherLocationId() gives on the selector's thread).
     */
    val resolvedId: String? get() = getLocationManager().resolveId(getSelectedId())
    val resolvedInfo: LocationInfo? get() = getMainInfo()
    val mainId: String? get() = getMainInfo()?.parent?.id
    @get:JvmName("mainWeatherLocationId")
    val weatherLocationId: String? get() = mainId

    /**
     * Created on first use. setTime changes its state, so isSunDownAt uses it only on the selector
     * thread.
     */
    val sunMoonStateComputer: AstroCalculator by lazy { AstroCalculator() }

    fun getThreadController(): ThreadHost = threadController

    fun isDisposed(): Boolean {
        return isDisposed
    }

    fun isSelectingNow(): Boolean {
        threadController.assertThread()
        return isSelecting
    }

    fun isCustomSelect(): Boolean {
        return isCustomSelect
    }

    /**
     * The selected location is the user's home, where the user's own weather reports apply.
     */
    val isLocationActive: Boolean
        get() = isCustomSelect

    fun isHomeSelectedNow(): Boolean {
        App.getMainThreadController().assertThread()
        return isHomeSelected
    }

    /**
     * Returns false without current info or coordinates; otherwise true when the sun's altitude at
     * that moment is below 0.
     */
    fun isSunDownAt(moment: Long): Boolean {
        threadController.assertThread()
        val info = getCurrentInfo() ?: return false
        val coordinates = info.coordinates ?: return false
        sunMoonStateComputer.setTime(moment)
        return sunMoonStateComputer.computeAltitude(coordinates).altitude < 0.0
    }

    fun isHomeMissing(): Boolean {
        threadController.assertThread()
        return homeMissing
    }

    /**
     * Must be called on the main thread. Reselecting the current id only posts the callback. An id
     * that does not resolve, or an incomplete LocationInfo, posts the callback and then throws.
     * For "#home" with geolocation enabled, the device connected and the platform supported,
     * isHome is true; the selector thread then sets isSelecting, and getWeatherLocationId prefers
     * the snapshotted weatherInfoId.
     */
    fun selectLocation(locationId: String, glCallback: () -> Unit) {
        App.getMainThreadController().assertThread()
        val id: String = GeoIds.normalize(locationId)
        if (getSelectedId() == id) {
            threadController.post(glCallback)
            return
        }
        val resolvedId = locationManager.resolveId(id) ?: run {
            threadController.post(glCallback)
            throw RuntimeException("resolvedId is null")
        }
        val locationInfo = LocationInfos.find(resolvedId)
        val isHome = "#home" == id && locationManager.isGeoLocationEnabled && DeviceInfo.isConnected() && PlatformFeatures.isSupported
        val isIdRemoved = locationManager.findHomeLocationId() == null
        val weatherLocationId = locationManager.home?.parent?.id
        // Throws before selectedId and mainInfo are changed.
        if (locationInfo != null && !locationInfo.isComplete) {
            threadController.post(glCallback)
            throw IllegalStateException("Location.select(), mainInfo is incomplete, id=$resolvedId, skipped")
        }
        setSelectedId(id)
        // The manager listener is registered once, on the first successful selection.
        if (!isListening) {
            isListening = true
            locationManager.onChange.addListener(M_MANAGER_LISTENER)
        }
        this.isHomeSelected = isHome
        // The info listener moves from the old main info to the new one, so only the selected
        // location reports changes.
        getMainInfo()?.onChange?.removeListener(M_INFO_LISTENER)
        mainInfo = locationInfo
        getMainInfo()?.onChange?.addListener(M_INFO_LISTENER)
        val isAutoHome = shouldAutoSelectHome(checkNotNull(getSelectedId()))
        val isCustomSelect = locationInfo != null && (locationInfo.id == "#home" || locationInfo.id == locationManager.homeId)
        val searchRadius = locationInfo?.timeZone ?: Float.NaN
        val info = if (!threadController.isCurrentThread) locationInfo?.copy() else locationInfo
        info?.seal()
        threadController.execute post@{
            if (isDisposed) {
                glCallback()
                return@post
            }
            // This compares the raw locationId, not the normalized one, against the last id
            // applied on this thread; the callback still runs.
            if (getCurrentLocationId() == locationId) {
                glCallback()
                return@post
            }
            this.currentLocationId = locationId
            this.isCustomSelect = isCustomSelect
            sourceId = resolvedId
            setGps(isAutoHome)
            this.searchRadius = searchRadius
            // Added at most once; clearSelection and dispose remove it.
            if (!weatherLocation.getUpdateEvent().containsListener(M_WEATHER_LISTENER)) {
                weatherLocation.getUpdateEvent().addListener(M_WEATHER_LISTENER)
            }
            if (info != null) {
                val copy = LocationInfo(null)
                copy.copyFrom(info)
                currentInfo = copy
            }
            isSelecting = isHome
            homeMissing = isIdRemoved
            weatherInfoId = weatherLocationId
            getPendingDelta().home = true
            getPendingDelta().selection = true
            publishPending()
            // The callback runs after the selection event has been fired.
            glCallback()
        }
        weatherLocation.reloadAll()
    }

    /**
     * Marks the current info as changed and publishes it.
     */
    private fun finishUpdate() {
        threadController.assertThread()
        getPendingDelta().current = true
        publishPending()
    }

    fun setCustomSelect(value: Boolean) {
        isCustomSelect = value
    }

    /**
     * Throws IllegalStateException for null and IllegalArgumentException when the id normalizes to
     * an empty string.
     */
    private fun setSelectedId(s: String?) {
        val value = checkNotNull(s)
        require(GeoIds.normalize(value) != "")
        selectedId = value
    }

    /**
     * The listener properties above are already initialized here, because initializers run in
     * declaration order before this block hands the selector to LocationWeatherManager.
     */
    init {
        this.locationManager = locationManager
        weatherLocation = LocationWeatherManager(this)
    }

    /**
     * Throws when the id does not resolve. Returns true only for "#home" with a valid info and
     * GeneralOptions.useCity holding any value other than false.
     */
    private fun shouldAutoSelectHome(id: String): Boolean {
        App.getMainThreadController().assertThread()
        val info = LocationInfos.find(checkNotNull(locationManager.resolveId(id)))
        if (id == "#home" && info != null && info.isValid) {
            val options = GeneralOptions
            if (options.useCity != false || options.useCity == true) {
                return true
            }
        }
        return false
    }

    fun getSelectedId(): String? {
        App.getMainThreadController().assertThread()
        return selectedId
    }

    fun getMainInfo(): LocationInfo? {
        App.getMainThreadController().assertThread()
        return mainInfo
    }

    /**
     * Without a main info, falls back to resolving the selected id; this can be null.
     */
    fun getActiveId(): String? {
        App.getMainThreadController().assertThread()
        if (getMainInfo() == null) return locationManager.resolveId(getSelectedId())
        return getMainInfo()?.id
    }

    fun getLocationManager(): LocationManager2 {
        return locationManager
    }

    fun getSourceId(): String? {
        threadController.assertThread()
        return sourceId
    }

    fun getCurrentLocationId(): String? {
        threadController.assertThread()
        return currentLocationId
    }

    fun getCurrentInfo(): LocationInfo? {
        threadController.assertThread()
        return currentInfo
    }

    /**
     * Both require functions throw IllegalStateException instead of returning null.
     */
    fun requireCurrentInfo(): LocationInfo {
        return checkNotNull(getCurrentInfo())
    }

    fun requireCurrentLocationId(): String {
        return checkNotNull(getCurrentLocationId())
    }

    /**
     * to reset current location
     */
    fun clearSelection() {
        threadController.assertThread()
        // The main thread's selected id goes too, so that selecting the same id again is a new
        // selection and not the early return of a reselection.
        App.getMainThreadController().execute { selectedId = null }
        currentLocationId = null
        sourceId = null
        if (getCurrentInfo() != null) {
            currentInfo = null
        }
        if (weatherLocation.getUpdateEvent().containsListener(M_WEATHER_LISTENER)) {
            weatherLocation.getUpdateEvent().removeListener(M_WEATHER_LISTENER)
        }
        isSelecting = false
        homeMissing = false
        weatherInfoId = null
        // The cleared state is published with the same home and selection flags as a new
        // selection.
        getPendingDelta().home = true
        getPendingDelta().selection = true
        publishPending()
    }

    /**
     * Reaches getCurrentInfo, so it asserts the selector thread too.
     */
    val currentParentInfo: LocationInfo?
        get() {
            val info = getCurrentInfo() ?: return null
            return info.parent
        }

    fun requireMainInfo(): LocationInfo = checkNotNull(getMainInfo())

    /**
     * Same as selectLocationOnThread, with a callback that does nothing.
     */
    fun selectLocationAsync(locationId: String) {
        selectLocationOnThread(locationId) { }
    }

    fun selectLocationOnThread(locationId: String, glCallback: () -> Unit) {
        // Can be called from any thread. selectLocation asserts the main thread.
        // On the main thread the selection is made before this returns.
        App.getMainThreadController().execute { selectLocation(locationId, glCallback) }
    }

    /**
     * The delta is detached before firing, so any change a dispatcher listener makes starts a new
     * delta instead of altering the one being delivered.
     */
    fun publishPending() {
        threadController.assertThread()
        val delta = pendingDelta ?: return
        val e =
            DeltaEvent(Event.CHANGE, delta)
        pendingDelta = null
        dispatcher.fire(e)
    }

    /**
     * isDisposed is set first, so blocks already posted here return early. The main-thread
     * listeners are removed in a block posted to the main thread, because getMainInfo asserts that
     * thread.
     */
    fun dispose() {
        threadController.assertThread()
        isDisposed = true
        weatherLocation.getUpdateEvent().removeListener(M_WEATHER_LISTENER)
        weatherLocation.dispose()
        App.getMainThreadController().post {
            getMainInfo()?.onChange?.removeListener(M_INFO_LISTENER)
            if (isListening) {
                locationManager.onChange.removeListener(M_MANAGER_LISTENER)
            }
        }
    }

    fun getPendingDelta(): LocationDelta {
        return pendingDelta ?: LocationDelta().also { pendingDelta = it }
    }

}
