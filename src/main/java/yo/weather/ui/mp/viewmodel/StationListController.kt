/*
 * Builds the list of weather stations near a location and fills each entry with its current
 * weather. loadStations reads latitude and longitude from the arguments bundle and starts a JSON
 * request. stationsListener then rebuilds stations with the location's own station first, and
 * callers learn of the result through onReady and state. Callers pass items to requestWeather,
 * which starts one WeatherDownloadTask per item id and tracks it in pendingRequests.
 * onWeatherResult passes the body to applyWeather, which records it in loadedWeather before
 * onItemUpdated fires, while selectStation moves the isSelected flag and reports each changed
 * item.
 */
package yo.weather.ui.mp.viewmodel

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.d
import rs.core.p
import rs.core.event.ObjectEventListener
import rs.core.json.JsonUtil
import rs.core.json.JsonRequestTask
import rs.core.service.CrashReporter
import rs.core.task.TaskEvent
import rs.core.time.TimeText
import rs.core.time.TimeUtil
import rs.core.util.ParamsBundle
import yo.core.location.LocationInfo2
import yo.core.location.LocationInfos
import yo.core.weather.CurrentWeather
import yo.core.weather.WeatherDownloadTask
import yo.core.weather.WeatherIconCodes
import yo.core.weather.WeatherIconPicker
import yo.core.weather.WeatherRequest
import yo.core.weather.WeatherText
import yo.viewmodel.ViewStatus

class StationListController(private val arguments: ParamsBundle) {
    private var currentTask: JsonRequestTask? = null
    private var demoMode: Boolean = false
    private var selectionChanged: Boolean = false

    var onReady: (() -> Unit)? = null
    var onItemUpdated: ((StationItem) -> Unit)? = null

    private var busy = false
    val stations = ArrayList<StationItem>()
    private val weatherData = CurrentWeather()
    private val weatherProvider = WeatherIconPicker()
    /**
     * In-flight weather downloads keyed by item id, with an empty string used for a missing id. A
     * key stays here until onWeatherResult removes it, so repeat requests for the same item are
     * dropped in the meantime.
     */
    private val pendingRequests = HashMap<String, WeatherDownloadTask>()
    /**
     * Weather results per item id. applyWeather fills this even when a download failed, so
     * requestWeather does not retry an item until loadStations clears the map.
     */
    private val loadedWeather = LinkedHashMap<String?, ListItemData>()

    var selectedStationId: String = ""
        private set

    var state: ViewStatus = ViewStatus.DEFAULT

    /**
     * Handles completion of the station list request. On error it keeps only the location's own
     * station and reports ERROR. On success it clears currentTask, detaches itself and rebuilds
     * stations from the response.
     */
    private val stationsListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            p(TAG, "onStationsLoadFinish")
            val task = checkNotNull(currentTask)
            val error = task.error
            if (demoMode) {
                createDemoStations()
                return
            }
            // stations is emptied before any branch, so a cancelled task below leaves it empty and
            // every other path refills it from scratch.
            stations.clear()
            if (error != null) {
                p(TAG, ("onLoadFinish(), error..." + error.toString()).trimIndent())
                value.markSkipped()
                addCurrentStation(stations)
                state = ViewStatus.ERROR
                onReady?.invoke()
                return
            }
            val task2 = currentTask
            currentTask = null
            task2?.onFinishSignal?.remove(this)
            if (task.isCancelled) return
            val json = checkNotNull(task.json)
            val jo = json.jsonObject
            val idSet = HashSet<String>()
            val stationData = JsonUtil.findElement(jo, "station")
            // A single station may come as an object instead of an array
            val arr: JsonArray? =
                if (stationData is JsonArray)
                    stationData
                else if (stationData != null)
                    JsonArray(listOf(stationData.jsonObject))
                else
                    null
            // With no station element, the list falls back to just the location's own station, as
            // on a request error.
            if (arr == null) {
                addCurrentStation(stations)
                state = ViewStatus.ERROR
                onReady?.invoke()
                return
            }
            val loadedStations = ArrayList<StationItem>()
            // The location's own station is added first so it heads the list; current is found
            // only when selectedStationId equals its id.
            addCurrentStation(loadedStations)
            val selectedId = selectedStationId
            val current: StationItem? = loadedStations.firstOrNull { it.itemId == selectedId }
            var savedLocation: LocationInfo2? = current?.location
            val n = arr.size
            // Entries are deduplicated by id, and a missing id counts as an empty string, so only
            // the first id-less entry is kept. An entry whose location id matches current's
            // refreshes current's location instead of being added. An entry whose location does
            // not parse is dropped, but its id still counts as seen. Example: [A, A, B] with B
            // sharing current's location gives [current, A].
            for (i in 0..n - 1) {
                val jsonObj = arr[i] as JsonObject
                val id = JsonUtil.findString(jsonObj, "id") ?: ""
                if (idSet.contains(id)) continue
                idSet.add(id)
                val item = StationsMapViewModel.parseStation(jsonObj)
                val location = LocationInfo2.fromJson(jsonObj)
                if (location != null) {
                    if (current != null && savedLocation != null && savedLocation.id == location.id) {
                        current.location = location
                    } else {
                        item.location = location
                        loadedStations.add(item)
                    }
                }
            }
            stations.addAll(loadedStations)
            p(TAG, "onStationsLoadFinish: stations " + loadedStations.size)
            state = ViewStatus.SUCCESS
            onReady?.invoke()
        }
    }

    /**
     * Sets PROGRESS and notifies before starting, so the view can show loading. The task is kept
     * in currentTask so loadStations can cancel it and the listener can read its result.
     */
    private fun requestStations() {
        val nlu = StationsMapViewModel.buildStationListUrl(LOCATION, LONGITUDE)
        val task = JsonRequestTask(nlu)
        task.manual = true
        task.onFinishSignal.add(stationsListener)
        state = ViewStatus.PROGRESS
        onReady?.invoke()
        task.start()
        currentTask = task
    }

    /**
     * The first station is the default target. It is replaced by the station whose itemId equals
     * resolvedId, but that search runs only when id is non-empty. With null json the item gets a
     * null title and the unsupported icon, and each call overwrites the shared weatherData object.
     */
    private fun applyWeather(id: String?, resolvedId: String, json: JsonObject?) {
        var item: StationItem = stations[0]
        if (id != null && id.length != 0) {
            for (e in stations) {
                val location = e.location
                if (location != null && e.itemId == resolvedId) {
                    item = e
                    break
                }
            }
        }
        val data = ListItemData()
        data.title = null
        data.iconRes = WeatherIconCodes.unsupported
        if (json != null) {
            weatherData.updateFromJson(json)
            data.title = WeatherText.describeTemperature(weatherData, false)
            data.iconRes = weatherProvider.getAdjustedIconId(weatherData, NIGHT)
            val timestamp = weatherData.updateTime.time
            // A zero update time is reported instead of formatted. Otherwise d is the age in
            // milliseconds. For an update two hours old, d is 7,200,000 and delta is 7,200 seconds
            // for the elapsed text. favorite becomes true because d exceeds 3,600,000.
            if (timestamp == 0L) {
                CrashReporter.report(IllegalStateException("StationsListActivity, updateTime is null"))
            } else {
                val d = TimeUtil.now() - timestamp
                val delta = d / 1000
                item.country = TimeText.formatElapsed(delta.toFloat())
                item.favorite = d > 60 * 60 * 1000
            }
        }
        item.detail = data
        this.loadedWeather[item.itemId] = data
        d(TAG, "onWeatherLoaded: " + item + ", success=" + (json != null))
    }

    /**
     * Appends the resolved location's own station, marked selected, or nothing when it has no
     * station info. The provider falls back to metar, the secondary text is blank when it repeats
     * the name, and PWS or MADIS stations are marked unavailable. A null station id throws.
     */
    private fun addCurrentStation(list: MutableList<StationItem>) {
        val location = LOCATION2.stationInfo
        if (location != null) {
            var source = LOCATION2.serverInfo.providerFor("current")
            if (source == null) source = "metar"

            val city = location.name
            var info = location.displayId
            if ((city == info)) info = ""
            val item = StationItem(location.id ?: throw IllegalStateException("Required value was null."), city ?: "", source, location)
            item.value = info
            item.isSelected = true
            item.available = !location.isPwsOrMadis
            item.distance = location.distance
            list.add(item)
        }
    }

    /**
     * These accessors read the arguments on every access. resolvedCityId throws if the key is
     * absent. LOCATION reads the latitude key, and both coordinates default to NaN, which
     * loadStations treats as missing.
     */
    private val resolvedCityId get() = checkNotNull(arguments.getString("extraCityResolvedId"))

    private val LOCATION get() = arguments.getDouble("extraLatitudeId", Double.NaN)

    private val LOCATION2 get() = LocationInfos.get(resolvedCityId)

    private val LONGITUDE get() = arguments.getDouble("extraLongitudeId", Double.NaN)

    private val NIGHT get() = arguments.getBoolean("extraIsNight", false)

    private fun createDemoStations() {
        val list = ArrayList<StationItem>()
        for (i in 1..10) {
            val id = "id-" + i
            val displayId = "name-" + i
            val provider = "provider-" + i
            val item = LocationInfo2.fromJson(kotlinx.serialization.json.JsonObject(emptyMap()))
            val station = StationItem(id, displayId, provider, item ?: throw IllegalStateException("Required value was null."))
            station.value = "summary-" + i
            list.add(station)
        }
        state = ViewStatus.SUCCESS
        onReady?.invoke()
    }

    /**
     * The key matches what onWeatherResult looks up, because stationId is set only for a non-empty
     * itemId and both sides map a missing id to an empty string. The listener is added once, so
     * each task reports a single result.
     */
    private fun loadWeather(c: StationItem) {
        d(TAG, "loadWeather: item=" + c)
        val itemId = c.itemId
        val key = itemId ?: ""
        if (pendingRequests.containsKey(key)) return
        val request = WeatherRequest(resolvedCityId, "current", c.providerId)
        request.clientItem = "stationsList"
        request.fromCache = true
        if (itemId != null && itemId.length != 0) {
            request.stationId = itemId
        }
        val task = WeatherDownloadTask(request)
        task.onFinishSignal.addOnce(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                onWeatherResult(task, c)
            }
        })
        pendingRequests[key] = task
        task.start()
    }

    /**
     * Drops results whose id is no longer pending, and results that arrive while stations is
     * empty, since applyWeather starts from stations[0]. A failure still goes through applyWeather
     * with null json, so the item gets a placeholder. Both branches require request.stationId to
     * be set and pass customUrl as the id that enables the station search.
     */
    private fun onWeatherResult(r: WeatherDownloadTask, y: StationItem) {
        val request = r.request
        val requestId = request.stationId ?: ""
        if (!pendingRequests.containsKey(requestId)) {
            return
        }
        pendingRequests.remove(requestId)
        if (stations.size == 0) return
        if (!r.isSuccess()) {
            val customUrl = request.customUrl
            val stationId = request.stationId ?: throw IllegalStateException("Required value was null.")
            applyWeather(customUrl, stationId, null as kotlinx.serialization.json.JsonObject?)
            onItemUpdated?.invoke(y)
            return
        }
        val json = r.json ?: throw IllegalStateException("Required value was null.")
        val jo = JsonUtil.findObject(json.jsonObject, "weather")
        val customUrl = request.customUrl
        val stationId = request.stationId ?: throw IllegalStateException("Required value was null.")
        applyWeather(customUrl, stationId, jo)
        onItemUpdated?.invoke(y)
    }

    fun clearCallbacks() {
        this.onReady = null
        this.onItemUpdated = null
    }

    /**
     * Cancels any running list request and clears stations and loaded weather before reloading;
     * pendingRequests is left as it is. Without valid coordinates, the list holds only the
     * location's own station and reports SUCCESS without a request.
     */
    fun loadStations() {
        p(TAG, "loadStationsAsync")
        currentTask?.cancel()
        stations.clear()
        loadedWeather.clear()
        if (LOCATION.isNaN() || LONGITUDE.isNaN()) {
            p(TAG, "loadStationsAsync: invalid lat and lan")
            addCurrentStation(stations)
            state = ViewStatus.SUCCESS
            onReady?.invoke()
            return
        }
        requestStations()
    }

    /**
     * Skips items already loaded or in flight. While busy is set, a new download starts only if
     * nothing has been loaded or requested yet.
     */
    fun requestWeather(item: StationItem) {
        if (loadedWeather.containsKey(item.itemId) || pendingRequests.containsKey(item.itemId)) {
            return
        }
        if ((!busy || (loadedWeather.isEmpty() && pendingRequests.isEmpty()))) {
            loadWeather(item)
        }
    }

    /**
     * Once selectionChanged is set, every call clears isSelected on all selected stations and sets
     * it on the first station with the given id. onItemUpdated is called for each change, and
     * selectedStationId is updated either way.
     */
    fun selectStation(value: String) {
        if (value != selectedStationId) {
            selectionChanged = true
        }
        if (selectionChanged) {
            val selected = ArrayList<StationItem>()
            for (item in stations) if (item.isSelected) selected.add(item)
            for (item in selected) {
                item.isSelected = false
                onItemUpdated?.invoke(item)
            }
            var current: StationItem? = null
            for (station in stations) {
                if ((station.itemId == value)) {
                    current = station
                    break
                }
            }
            if (current != null) {
                current.isSelected = true
                onItemUpdated?.invoke(current)
            }
        }
        selectedStationId = value
    }

    /**
     * This runs after the fields above are initialized, so stations exists but is still empty. The
     * call only records the location's station id as selected, or an empty string when it has
     * none.
     */
    init {
        val locationId = LOCATION2.stationInfo?.id ?: ""
        selectedStationId = ""
        state = ViewStatus.DEFAULT
        selectStation(locationId)
        p(TAG, "init: selectedStationId=" + selectedStationId)
    }

    companion object {
        private const val TAG = "StationListController"
    }
}
