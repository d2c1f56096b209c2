/*
 * Drives a map of weather stations near a location. It downloads a station list, keeps at most one
 * selected station, loads current weather for that station, and makes some stations wait for an
 * unlimited license. setArgs must be called before loadStations, isNightNow or any weather load,
 * because those read the lateinit args bundle. Results go out through two Observables holding
 * ViewResult values (loading, data or error). Selection changes, station choice and license
 * prompts go out through nullable callbacks, which onDispose clears. weatherTask tracks at most
 * one weather download.
 */
package yo.weather.ui.mp.viewmodel

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.analyticsAssert
import rs.core.astro.AstroCalculator
import rs.core.d
import rs.core.event.EventListeners
import rs.core.event.Observable
import rs.core.json.JsonRequestTask
import rs.core.json.JsonUtil
import rs.core.locale.LocalizedStrings
import rs.core.p
import rs.core.task.TaskEvent
import rs.core.time.TimeUtil
import rs.core.util.ParamsBundle
import rs.lib.mp.map.GeoPoint
import rs.lib.mp.ui.UiViewModel
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.location.LocationManager2
import yo.core.location.LocationInfo2
import yo.core.weather.CurrentWeather
import yo.core.weather.WeatherDownloadTask
import yo.core.weather.WeatherIconPicker
import yo.core.weather.WeatherIconCodes
import yo.core.weather.WeatherRequest
import yo.core.weather.WeatherText
import yo.core.server.ServerConfig
import yo.lib.mp.model.LicenseManager
import yo.lib.mp.model.YoModel
import yo.viewmodel.ViewResult

class StationsMapViewModel : UiViewModel() {
    /**
     * Holds current weather for the selected station: loading, error, or data that is a
     * ListItemData.
     */
    val weatherState = Observable<ViewResult?>(null)
    /**
     * On success the data is a List<StationItem>, and selection lookups read it back with an as?
     * cast.
     */
    val stationsState = Observable<ViewResult?>(null)

    /**
     * Set by loadStations and cleared only after a successful parse.
     */
    private var stationsRequest: JsonRequestTask? = null
    /**
     * Per-station weather keyed by station id, checked by loadSelectedWeather before any download
     * starts.
     */
    private val cache = hashMapOf<String, ListItemData>()
    private lateinit var args: ParamsBundle
    /**
     * Starts false and is updated by onLicenseChanged only on the path that does not act on a
     * pending station.
     */
    private var wasUnlimited = false
    /**
     * Holds the station picked while a license was required, and is consumed by the next
     * onLicenseChanged call.
     */
    private var pendingStationId: String? = null
    /**
     * Non-null while a download is in flight, so handleWeatherLoaded ignores results that arrive
     * after it has been cleared.
     */
    private var weatherTask: WeatherDownloadTask? = null
    private var onLoadingChanged: ((GeoPoint) -> Unit)? = null
    private var onSelectionChanged: ((Boolean) -> Unit)? = null
    private var onStationSelectionChanged: ((StationItem, Boolean) -> Unit)? = null
    private var onLicenseNeeded: (() -> Unit)? = null
    private var onStationChosen: ((ParamsBundle) -> Unit)? = null
    private var selectedStationId: String? = null
    private val astroCalculator = AstroCalculator()
    /**
     * Held as one stable reference so the same listener is subscribed to each weather task.
     */
    private val onWeatherLoaded: (TaskEvent) -> Unit = this::onWeatherTaskFinished
    private val weatherModel = CurrentWeather()
    private val weatherStore = WeatherIconPicker()


    /**
     * Drops the result if cancelWeatherTask already cleared weatherTask. A failed task publishes
     * an error with no message. A successful one publishes the parsed "weather" object, or a
     * placeholder when that object is missing.
     */
    private fun handleWeatherLoaded(task: WeatherDownloadTask) {
        p("StationsMapViewModel", "handleLoadTaskFinish: ${task.request.stationId}")
        if (weatherTask == null) return
        weatherTask = null
        if (!task.isSuccess) {
            val result = ViewResult.ofError(null)
            weatherState.value = result
            return
        }
        val json = JsonUtil.findJsonObject(checkNotNull(task.json).jsonObject, "weather")
        val remoteItem = parseWeather(json)
        val result = ViewResult.ofData(remoteItem)
        weatherState.value = result
    }


    /**
     * Requests cached current weather for this station's id and provider at the args location, and
     * the result returns through onWeatherLoaded.
     */
    private fun loadWeather(item: StationItem) {
        d("StationsMapViewModel", "loadWeather: item=$item")
        val stationId = item.itemId
        val providerId = item.providerId
        val request = WeatherRequest(locationId(), "current", providerId)
        request.clientItem = "stationsList"
        request.fromCache = true
        request.stationId = stationId
        val task = WeatherDownloadTask(request)
        task.onFinishSignal.subscribe(onWeatherLoaded)
        weatherTask = task
        task.start()
    }

    /**
     * Acts only when the license became unlimited and the pending station is still in the loaded
     * list. It then reports that station as chosen, which is what selectStation would have done.
     */
    private fun onLicenseUpdated(nowUnlimited: Boolean) {
        p("StationsMapViewModel", "onLicenseUpdated: nowUnlimited=$nowUnlimited")
        if (!nowUnlimited) return
        val result = stationsState.value
        val stations = result?.data as? List<StationItem> ?: return
        val station = stations.find { it.itemId == pendingStationId }
        if (station == null) return

        onStationChosen?.let { it(createStationArgs(station.itemId)) }
    }

    private fun onStationsLoadFinished(it: TaskEvent) {
        parseStations()
    }

    /**
     * The "station" element may be an array, a single object (wrapped into a one-element array),
     * or absent, which is published as an error just like a failed request.
     */
    private fun parseStations() {
        val task = stationsRequest ?: return
        if (!task.isSuccess) {
            val message = LocalizedStrings.translate("Error")
            stationsState.value = ViewResult.ofError(message)
            return
        }

        val root = checkNotNull(task.json).jsonObject
        // station ids already added
        val stationIds = hashSetOf<String>()
        val stationsJson = JsonUtil.findElement(root, "station")
        val stations: JsonArray? = when (stationsJson) {
            is JsonArray -> stationsJson
            null -> null
            else -> JsonArray(listOf(stationsJson.jsonObject))
        }

        if (stations == null) {
            val message = LocalizedStrings.translate("Error")
            stationsState.value = ViewResult.ofError(message)
            return
        }

        // Ids are recorded before the location check. Example: entries with ids a, b, a, where b
        // has no location, yield one item, a. A first a lacking a location would also cause the
        // second a to be skipped, and entries without an id share the empty id, so only the first
        // of them is considered.
        val items = stations.mapNotNull { element ->
            val station = element as JsonObject
            val id = JsonUtil.findString(station, "id") ?: ""

            // skip duplicates
            if (id in stationIds) return@mapNotNull null
            stationIds += id

            val item = Factory.parseStation(station)
            val location = LocationInfo2.fromJson(station)
            // stations without a location are left out
            if (location == null) return@mapNotNull null
            item.location = location

            item

        }

        stationsState.value = ViewResult.ofData(items)
        stationsRequest = null
    }

    private fun onWeatherTaskFinished(i: TaskEvent) {
        val task = i.task as WeatherDownloadTask
        handleWeatherLoaded(task)
    }


    /**
     * isNightNow depends on this location having coordinates.
     */
    private fun requireLocation(): LocationInfo {
        return LocationInfos.get(locationId())
    }

    private fun locationId(): String {
        // Throws if the args bundle has no location_id.
        return checkNotNull(args.getString("location_id"))
    }

    private val licenseManager: LicenseManager
        get() = YoModel.licenseManager

    /**
     * Starts with no title and the unsupported icon code, so null JSON yields that placeholder.
     * Otherwise it updates the shared weatherModel in place and derives the temperature text and a
     * day or night icon from it. A zero update time is only reported through analytics.
     */
    private fun parseWeather(weatherJson: JsonObject?): ListItemData {
        val item = ListItemData()
        item.title = null
        item.iconRes = WeatherIconCodes.unsupported
        if (weatherJson != null) {
            weatherModel.updateFromJson(weatherJson)
            item.title = WeatherText.describeTemperature(weatherModel, false, false)
            item.iconRes = weatherStore.getAdjustedIconId(weatherModel, isNightNow())
            if (weatherModel.updateTime.time == 0L) {
                analyticsAssert("StationsListActivity, updateTime is null")
            }
        }
        return item
    }

    private fun createStationArgs(stationId: String): ParamsBundle {
        val result = ParamsBundle()
        result.setString("station_id", stationId)
        return result
    }

    fun selectStation(station: StationItem) {
        // Stations with isAerisLocation need an unlimited license, so their id is remembered for
        // onLicenseChanged to finish the choice later.
        if (station.isAerisLocation && !licenseManager.isUnlimited) {
            pendingStationId = station.itemId
            onLicenseNeeded?.invoke()
        } else {
            onStationChosen?.invoke(createStationArgs(station.itemId))
        }
    }

    /**
     * Example: with wasUnlimited false, a pending station and a now-unlimited license,
     * stateChanged is true, so onLicenseUpdated may choose the station and wasUnlimited stays
     * false. Without a pending station or a change, wasUnlimited takes the current state. The
     * pending id is cleared in both cases.
     */
    fun onLicenseChanged() {
        val nowUnlimited = licenseManager.isUnlimited
        val stateChanged = (nowUnlimited != wasUnlimited)

        if (pendingStationId != null && stateChanged) {
            onLicenseUpdated(nowUnlimited)
        } else {
            wasUnlimited = licenseManager.isUnlimited
        }
        pendingStationId = null
    }

    /**
     * Throws if the id is not in the loaded list. The previous selection, if still listed, is
     * deselected before the new one is selected, so clicking the selected station again reports it
     * deselected and then selected.
     */
    fun onStationClick(stationId: String) {
        p("StationsMapViewModel", "onStationClick: $stationId")
        val result = stationsState.value
        // Does nothing until a station list has been loaded.
        val stations = result?.data as? List<StationItem> ?: return
        val station = checkNotNull(stations.find { it.itemId == stationId })

        selectedStationId?.let { previous ->
            val oldStation = stations.find { it.itemId == previous }
            if (oldStation != null) {
                onStationSelectionChanged?.invoke(oldStation, false)
            }
        }
        selectedStationId = stationId
        onStationSelectionChanged?.invoke(station, true)
        onSelectionChanged?.invoke(true)
    }

    fun setArgs(args: ParamsBundle) {
        this.args = args
    }

    /**
     * Serves a cached item first. If a download is already in flight it only publishes loading
     * instead of starting a second one. It does nothing without a selected station.
     */
    fun loadSelectedWeather() {
        val station = getSelectedStation() ?: return
        val cache = cache
        val cachedItem = cache[station.itemId]
        if (cachedItem != null) {
            val result = ViewResult.ofData(cachedItem)
            weatherState.value = result
            return
        }
        // load from remote
        if (weatherTask != null) {
            // already running
            val result = ViewResult.ofLoading()
            weatherState.value = result
            return
        }
        loadWeather(station)
    }

    fun cancelWeatherTask() {
        weatherTask?.let {
            // Removing the finish listeners and nulling weatherTask keeps a late finish from being
            // published.
            it.onFinishSignal.clear()
            it.cancel()
            weatherTask = null
        }
    }

    fun setOnLoadingChanged(listener: ((GeoPoint) -> Unit)?) {
        onLoadingChanged = listener
    }

    fun setOnSelectionChanged(listener: ((Boolean) -> Unit)?) {
        onSelectionChanged = listener
    }

    fun setOnStationChosen(listener: ((ParamsBundle) -> Unit)?) {
        onStationChosen = listener
    }

    fun setOnLicenseNeeded(listener: (() -> Unit)?) {
        onLicenseNeeded = listener
    }

    fun setOnStationSelectionChanged(listener: ((StationItem, Boolean) -> Unit)?) {
        onStationSelectionChanged = listener
    }

    /**
     * Clears all five callbacks, leaving running requests and selection state as they are.
     */
    override fun onDispose() {
        onLoadingChanged = null
        onSelectionChanged = null
        onStationSelectionChanged = null
        onLicenseNeeded = null
        onStationChosen = null
    }

    /**
     * Returns true only when a listed station was selected and has now been deselected.
     */
    fun clearSelectionIfSet(): Boolean {
        // check if station is selected
        val station = getSelectedStation()
        if (station != null) {
            // clear selection
            clearSelectionAndNotify()
            return true
        }
        return false
    }

    /**
     * Get selected station by stationId
     */
    fun getSelectedStation(): StationItem? {
        val result = stationsState.value
        val stations = result?.data as? List<StationItem> ?: return null
        val stationId = selectedStationId ?: return null
        val station = stations.find { it.itemId == stationId }
        return station
    }

    fun isNightNow(): Boolean {
        return isNightAt(TimeUtil.now(), requireLocation())
    }

    /**
     * Night means the sun's altitude is below zero at time t for the location's coordinates, which
     * must be present. The call mutates the shared astroCalculator.
     */
    fun isNightAt(t: Long, locationInfo: LocationInfo) : Boolean {
        astroCalculator.setTime(t)
        val position = astroCalculator.getSunPosition(checkNotNull(locationInfo.coordinates))
        return position.altitude < 0.0
    }

    fun unselectStation() {
        clearSelectionAndNotify()
    }

    /**
     * Publishes loading, then requests stations around extra_lat and extra_long from args, and
     * parseStations runs on finish.
     */
    fun loadStations() {
        val stationsRequestUrl = buildStationListUrl(
            getLatitudeArg(),
            getLongitudeArg()
        )
        val request = JsonRequestTask(stationsRequestUrl)
        request.manual = true
        request.onFinishSignal.addListener(EventListeners.fromLambda { onStationsLoadFinished(it) })
        // set LOADING state to the UI
        val result = ViewResult.ofLoading()
        stationsState.value = result

        request.start()
        stationsRequest = request
    }

    private fun getLatitudeArg(): Double {
        return args.getDouble("extra_lat")
    }

    private fun getLongitudeArg(): Double {
        return args.getDouble("extra_long")
    }


    /**
     * Does nothing when the selected id is unset or no longer listed, and in that case
     * selectedStationId keeps its value.
     */
    private fun clearSelectionAndNotify() {
        val station = getSelectedStation()
        if (station != null) {
            onStationSelectionChanged?.invoke(station, false)
            onSelectionChanged?.invoke(false)
            selectedStationId = null
        }
    }

    companion object Factory {
        /**
         * Produces the server path followed by ?request=station_list, formatted lat and lon,
         * output=json&format=2 and cid with the client id. Each extra server parameter is then
         * appended as &key=value, or as &key when it has no value.
         */
        fun buildStationListUrl(latitude: Double, longitude: Double): String {
            val config = ServerConfig
            val builder = StringBuilder(config.buildServerPath(null))
            builder.append("?request=station_list")
            builder.append("&lat=" + LocationManager2.formatDouble(latitude))
            builder.append("&lon=" + LocationManager2.formatDouble(longitude))
            builder.append("&output=json&format=2")
            builder.append("&cid=")
            builder.append(config.clientId)
            // extra server parameters; a key without a value is appended alone
            val extraParams = ServerConfig.requestParams
            for (key in extraParams.keys) {
                val value = extraParams.get(key)
                if (value != null) {
                    builder.append("&")
                    builder.append(key)
                    builder.append("=")
                    builder.append(value)
                } else {
                    builder.append("&")
                    builder.append(key)
                }
            }
            return builder.toString()
        }

        /**
         * Builds the bundle setArgs expects, with the keys read by getLatitudeArg, getLongitudeArg
         * and locationId.
         */
        fun createLocationArgs(lat: Double, lon: Double, cityResolvedId: String): ParamsBundle {
            val b = ParamsBundle()
            b.setDouble("extra_lat", lat)
            b.setDouble("extra_long", lon)
            b.setString("location_id", cityResolvedId)
            return b
        }

        /**
         * A missing id, name or type becomes an empty string, and a missing provider becomes
         * metar. Types pws and madis mark the station unavailable. When the normalized name
         * differs from the normalized id, the name is set to that id, and country is set to the
         * normalized id as well.
         */
        fun parseStation(node: JsonObject): StationItem {
            val id = JsonUtil.findString(node, "id") ?: ""
            val name = JsonUtil.findString(node, "name") ?: ""
            val type = JsonUtil.findString(node, "type") ?: ""
            val distance = JsonUtil.getFloat(node, "distance")
            val providerId = JsonUtil.findString(node, "provider")
            val isPersonal = type == "pws" || type == "madis"

            val latitude = JsonUtil.getDouble(node, "latitude")
            val longitude = JsonUtil.getDouble(node, "longitude")

            val normalizedName = LocationInfo2.normalizeName(name)

            val item = StationItem(id, normalizedName, providerId ?: "metar", null)

            val normalizedId = LocationInfo2.normalizeId(id)
            if (normalizedName != normalizedId) {
                item.name = normalizedId
            }
            
            item.country = normalizedId
            item.available = !isPersonal
            item.distance = distance
            item.latitude = latitude
            item.longitude = longitude
            return item
        }
    }
}
