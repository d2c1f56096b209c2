/*
 * Coordinates weather requests: it picks the provider for each request kind ("current",
 * "forecast", "nowcasting"), builds WeatherRequest objects, tracks in-flight WeatherLoadTasks and
 * puts downloaded results into the shared WeatherCache. Provider choice layers per-request
 * overrides, an external ProviderSettings gated by customProviderEnabled, each location's server
 * info and fixed defaults; saveState and restoreState persist the overrides and provider settings.
 * State changes call markDirty, and notifyIfDirty then fires weatherUpdated once. requestWeather
 * walks the visited geo-locations from newest to oldest through chained cache loads, keeping only
 * those within searchRadius of home, and falls back to the home location when none were visited.
 * Most entry points check App.threadGuard(), so callers must stay on the thread it guards.
 */
package yo.core.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.App
import rs.core.CoreConfig
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.file.YoFile
import rs.core.info
import rs.core.json.JsonUtil
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.task.NewTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.time.TimeUtil
import rs.core.util.GeoUtil
import rs.core.util.QueryUtil
import rs.core.util.UrlUtil
import yo.core.AppBuild
import yo.core.location.GeoIds
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.weather.cache.WeatherCache
import yo.core.weather.cache.WeatherCacheLoadTask
import yo.core.weather.cache.WeatherCacheRecord

object WeatherManager {

    /**
     * Logging in the request search runs only when this equals the debugId passed in; since both
     * default to null, calls without a debugId log while this stays null.
     */
    var debugLocationId: String? = null
    /**
     * Gates whether externalProvider is consulted, both in getProviderIdOrDefault and in
     * hasProviderFor.
     */
    @JvmField
    var customProviderEnabled: Boolean = false
    /**
     * Dirty flag set by markDirty and cleared by notifyIfDirty, so several changes can share one
     * weatherUpdated fire.
     */
    private var notifyPending = false
    /**
     * Null means no override; setProviderId maps "default" to null, and restoreState maps an empty
     * string to null.
     */
    private var currentProviderOverride: String? = null
    private var forecastProviderOverride: String? = null
    /**
     * Replaced only by createExternalProvider and restoreState.
     */
    var externalProvider: ProviderSettings? = null
        private set

    /**
     * The client item of the requests made here (what asked for the weather), unless their maker
     * sets another.
     */
    private var updateSource: String? = null

    /**
     * The weather the user last reported here, for the thanks that follow the report.
     */
    var reportedWeatherId: String? = null

    /**
     * The value is copied into the clientItem of each request that buildWeatherRequest creates
     * afterwards; requests built earlier keep their old value.
     */
    fun setUpdateSource(source: String?) {
        updateSource = source
    }
    /**
     * Fired by addLoadTask with each newly tracked task.
     */
    val loadTaskEvents: FunctionSignal<NewTask> = FunctionSignal<NewTask>()
    /**
     * Fired with null by notifyIfDirty, only when something marked the manager dirty.
     */
    @JvmField
    val weatherUpdated: FunctionSignal<Unit?> = FunctionSignal<Unit?>()
    /**
     * Fired by onWeatherTaskFinish for tasks that were not cancelled, including tasks that ended
     * with an error.
     */
    @JvmField
    val weatherTaskFinished: FunctionSignal<TaskEvent> = FunctionSignal<TaskEvent>()
    /**
     * In-flight tasks: added by addLoadTask, removed by onWeatherTaskFinish and searched by
     * findRequest.
     */
    private val loadTasks = ArrayList<WeatherLoadTask>()
    val cacheDirectory = YoFile.dataDir() + "/weather"
    /**
     * Read through the cache getter, which adds the thread check.
     */
    private val weatherCache = WeatherCache(cacheDirectory)
    @JvmField
    val alertInfos = CurrentWeather2()
    /**
     * Used by resolveProviderId as the forecast provider for US locations when nothing more
     * specific applies.
     */
    var defaultProviderId = "nws"
        get() {
            App.threadGuard().check()
            return field
        }
        private set
    /**
     * Successful requests seen by onWeatherLoaded; checkDuplicateRequests drops entries older than
     * 60000 and reports matches.
     */
    private val recentRequests = ArrayList<RecentRequest>()
    private val requestState = WeatherEventHandler()
    /**
     * Compared directly with GeoUtil.distance in TransientLoadCallback, so it shares that
     * function's unit; setting an equal value changes nothing.
     */
    var searchRadius = 30000L
        set(value) {
            App.threadGuard().check()
            if (field == value) {
                return
            }
            field = value
        }
    /**
     * Calls cache.flushPending and then notifies; because the cache getter checks the thread,
     * alert updates must arrive on the guarded thread.
     */
    private val alertInfosListener = object: ObjectEventListener<CurrentWeather2> {
        fun onAlertChanged(value: CurrentWeather2) {
            cache.flushPending()
            markDirty()
            notifyIfDirty()
        }

        override fun onEvent(o: CurrentWeather2) {
            onAlertChanged(o)
        }
    }
    val providerSettings = WeatherAlertStore()
    @JvmField
    val providerIds = arrayOf<String>(
        "metar",
        "foreca-nowcasting",
        "foreca",
        "yrno",
        "owm"
    )
    @JvmField
    val homeFallbackProviders = arrayOf<String>(
        "yrno",
        "foreca",
        "owm"
    )
    @JvmField
    val forecastFallbackProviders = arrayOf<String>(
        "yrno",
        "foreca",
        "owm"
    )
    /**
     * Built on first use; ids not in the map give null from getProviderName.
     */
    private val providerNamesMap: HashMap<String, String> by lazy {
        createProviderNames()
    }

    /**
     * Only "owm" and "nws" have short names; getShortProviderName falls back to the full names for
     * other ids.
     */
    private val shortProviderNamesMap: HashMap<String, String> by lazy {
        createShortProviderNames()
    }

    /**
     * Runs once, when the object is first accessed, so both listeners stay registered for the life
     * of the process.
     */
    init {
        alertInfos.updateEvent.addListener(alertInfosListener)
        providerSettings.changeEvent.subscribe(::onAlertInfosChange)
    }

    @JvmStatic
    val cache: WeatherCache
        get() {
            App.threadGuard().check()
            return weatherCache
        }

    @JvmStatic
    fun getShortProviderName(id: String): String? {
        // For example "metar" has no short entry and gets its full name, while an id found in
        // neither map gives null.
        var result = shortProviderNamesMap[id]
        if (result == null) {
            result = getProviderName(id)
        }
        return result
    }

    /**
     * Same matching rules as findRequest: resolved location, request kind, custom url and force
     * flag must all agree.
     */
    @JvmStatic
    fun hasPendingRequest(abstractId: String, requestId: String, customUrl: String?, isForceLoad: Boolean): Boolean {
        App.threadGuard().check()
        return findRequest(abstractId, requestId, customUrl, isForceLoad) != null
    }

    /**
     * Reached through providerSettings.changeEvent.
     */
    private fun onAlertInfosChange() {
        markDirty()
        notifyIfDirty()
    }

    private fun createProviderNames(): HashMap<String, String> {
        val result = HashMap<String, String>()
        result.put("metar", "METAR")
        result.put("yrno", "met.no")
        result.put("owm", "Open Weather Map")
        result.put("nws", "National Weather Service")
        result.put("foreca", "Foreca")
        result.put("foreca-nowcasting", "Nowcasting")
        return result
    }

    private fun createShortProviderNames(): HashMap<String, String> {
        val result = HashMap<String, String>()
        result.put("owm", "OWM")
        result.put("nws", "NWS")
        return result
    }

    /**
     * Skips overrides: an enabled external provider wins, else the fixed default, so "current"
     * with the external provider off gives "metar".
     */
    @JvmStatic
    fun getProviderIdOrDefault(requestId: String): String? {
        if (customProviderEnabled) {
            val provider = externalProvider?.getProviderId(requestId)
            if (provider != null) {
                return provider
            }
        }

        return getDefaultProviderFor(requestId)
    }

    /**
     * Overrides come first; "nowcasting" always resolves to "foreca-nowcasting", and an unknown
     * requestId throws from getOverrideProviderId.
     */
    @JvmStatic
    fun getResolvedProviderId(requestId: String): String? {
        App.threadGuard().check()

        val override = getOverrideProviderId(requestId)
        if (override == null) {
            return getProviderIdOrDefault(requestId)
        }
        else {
            return override
        }
    }

    /**
     * Sets or, with "default", clears the override for "current" or "forecast"; an unchanged value
     * returns before marking dirty, so listeners hear only real changes.
     */
    @JvmStatic
    fun setProviderId(requestId: String, inputId: String) {
        var providerId: String? = inputId
        if (providerId == "") {
            throw IllegalArgumentException("id cannot be an empty String")
        }
        if (providerId == "default" || providerId == "") {
            providerId = null
        }
        // The thread check runs after the argument checks, so bad arguments throw
        // IllegalArgumentException whatever thread calls this.
        App.threadGuard().check()
        if (requestId == "current") {
            if (currentProviderOverride == providerId) {
                return
            }
            currentProviderOverride = providerId
        } else if (requestId == "forecast") {
            if (forecastProviderOverride == providerId) {
                return
            }
            forecastProviderOverride = providerId
        } else {
            throw IllegalArgumentException("Unexpected requestId=" + requestId)
        }
        // weatherUpdated fires synchronously here, before setProviderId returns.
        markDirty()
        notifyIfDirty()
    }

    /**
     * Returns false only when a successful response lacks a "weather" object in a non-debug build;
     * unsuccessful downloads pass as true, so onWeatherLoaded still caches them.
     */
    private fun validateResponse(r1: WeatherDownloadTask): Boolean {
        if (!r1.isSuccess()) {
            return true
        }
        // A successful task is required to carry parsed JSON; null throws here.
        val json = checkNotNull(r1.json)
        val obj = json.jsonObject
        val object1 = JsonUtil.getObject(obj, "weather")
        if (object1 == null) {
            // These crash keys are set before the exception is thrown or recorded, so they
            // accompany the report.
            CrashReporter.setString("json", obj.toString())
            CrashReporter.setString("response.data", r1.responseText)
            CrashReporter.setString("url", r1.url)
            val e = IllegalStateException("weather is null")
            if (CoreConfig.debug) {
                throw e
            }
            else {
                CrashReporter.recordException(e)
                return false
            }
        }
        val url = r1.url
        // Debug builds verify the forecast sky values
        if (CoreConfig.debug && "forecast" == r1.request.requestId) {
            val array = JsonUtil.getArray(JsonUtil.getObject(object1, "intervals"), "interval")
            if (array != null) {
                var i = 0
                val n = array.size
                while (i < n) {
                    // Each interval is cast to JsonObject, so a non-object element throws
                    // ClassCastException in debug builds.
                    val object2 = array.get(i) as JsonObject
                    val v = JsonUtil.getString(JsonUtil.getObject(JsonUtil.getObject(object2, "sky"), "clouds"), "value")
                    if (v != null && v != "clear" && v != "fair" && v != "partlyCloudy" && v != "mostlyCloudy" && v != "overcast") {
                        throw RuntimeException("unexpected cloud value, value=\"" + v + "\"\n" + "url=" + url)
                    }
                    val object3 = JsonUtil.getObject(JsonUtil.getObject(object2, "sky"), "precipitation")
                    if (object3 != null) {
                        val v2 = JsonUtil.getString(object3, "intensity")
                        if (v2 != null && v2 != "unknown" && v2 != "heavy" && v2 != "regular" && v2 != "light") {
                            throw RuntimeException("unexpected intensity value, value=\"" + v2 + "\"\n" + "url=" + url)
                        }
                    }
                    i++
                }
            }
        }
        return true
    }

    // Reports repeated successful requests for the same url within a minute
    private fun checkDuplicateRequests(s: String) {
        // The citem value is read two ways: s1 through QueryUtil from the whole url, s2 through
        // UrlUtil from its query part; only s2 is matched.
        val s1 = QueryUtil.queryParam(s, "citem")
        val query = UrlUtil.query(s)
        val s2 = UrlUtil.param(query, "citem")
        val e1 = TimeUtil.now()
        val iterator = recentRequests.iterator()
        while (iterator.hasNext()) {
            val b1 = iterator.next()
            // Expired entries are pruned during the scan itself, so the list only grows from
            // successful loads that happen close together.
            if (e1 - b1.timestamp > 60000L) {
                iterator.remove()
                continue
            }
            // Requests without a citem, with another citem, or whose citem contains "manual" are
            // never reported.
            if (s2 == null || s2 != b1.citem || s2.indexOf("manual") != -1) {
                continue
            }
            CrashReporter.setString("prev.timestamp", TimeUtil.formatGmt(b1.timestamp))
            CrashReporter.setString("prev.url", b1.citem)
            CrashReporter.setString("prev.citem", b1.url)
            CrashReporter.setString("url", s2)
            CrashReporter.setString("citem", s1)
            CrashReporter.setString("gmtNow", TimeUtil.formatGmt(e1))
            // Each remaining entry with the same citem adds its own report, so two earlier matches
            // give two reports.
            CrashReporter.recordException(IllegalStateException("WeatherManager duplicate successful requests within 1 minute"))
        }
    }

    /**
     * One step of the backward walk over visited locations: index -1 ends the walk with null, as
     * does a location with no LocationInfo, which stops the walk instead of skipping to an older
     * entry.
     */
    private fun loadWeather(requestId: String, index: Int, debugId: String?, callback: (WeatherCacheRecord?) -> Unit) {
        App.threadGuard().check()
        val list = AppBuild.locations.geoLocationMonitor.visitedLocations
        if (index == -1) {
            callback(null)
            return
        }
        val locationId = list.get(index)
        var c1 = LocationInfos.find(locationId)
        if (c1 == null) {
            callback(null)
            return
        }
        val request = createWeatherRequest(locationId, requestId)
        val task = WeatherCacheLoadTask(request)
        // The callback keeps the index so it can go on with index - 1 if this location's record is
        // not enough.
        task.onFinishCallback = TransientLoadCallback(task, c1, debugId, callback, requestId, index)
        task.start()
    }

    /**
     * Logs the final record of the search, then hands it on; a record whose location is unknown
     * logs its name as "null".
     */
    private fun deliverTransientResult(debugId: String?, callback: (WeatherCacheRecord?) -> Unit, record: WeatherCacheRecord?) {
        if (WeatherManager.debugLocationId == debugId) {
            var s = "null"
            if (record != null) {
                val c1 = LocationInfos.find(record.locationId)
                s = c1?.name + " (" + record.locationId + ")"
            }
            info("transient weather result is " + s)
        }
        callback(record)
    }

    @JvmStatic
    fun getOverrideProviderId(requestId: String): String? {
        App.threadGuard().check()
        if (requestId == "current") {
            return currentProviderOverride
        }
        else if (requestId == "forecast") {
            return forecastProviderOverride
        }
        else if (requestId == "nowcasting") {
            return "foreca-nowcasting"
        }
        else {
            throw IllegalArgumentException("Unexpected requestId=" + requestId)
        }
    }

    @JvmStatic
    fun getProviderName(id: String): String? {
        return providerNamesMap[id]
    }

    /**
     * Falls back to the default provider's name when requestedId is null or unknown, so an unknown
     * id with "current" gives the name stored for "metar".
     */
    @JvmStatic
    fun getProviderNameFor(requestId: String, requestedId: String?): String? {
        if (requestedId != null) {
            val result = getProviderName(requestedId)
            if (result != null) {
                return result
            }
        }
        return getProviderName(getDefaultProviderFor(requestId))
    }

    /**
     * Cancelled tasks and responses rejected by validateResponse are not cached; every other
     * result, failed or not, goes into the cache before the bookkeeping below.
     */
    fun onWeatherLoaded(task: WeatherDownloadTask) {
        if (task.isCancelled()) {
            return
        }
        if (!validateResponse(task)) {
            return
        }
        cache.put(task)
        val url = task.url
        val s = QueryUtil.queryParam(url, "citem")
        val query = UrlUtil.query(url)
        val s2 = UrlUtil.param(query, "citem")
        // A success is remembered with its citem so checkDuplicateRequests can spot a repeat
        // within the window.
        if (task.isSuccess()) {
            val recent = RecentRequest()
            recent.timestamp = TimeUtil.now()
            recent.citem = s2
            recent.url = s
            recentRequests.add(recent)
            return
        }
        // After an error, entries with the same citem are dropped so the next success for it is
        // not reported as a duplicate; a failure with null error leaves the list as is.
        if (task.error != null) {
            val iterator = recentRequests.iterator()
            while (iterator.hasNext()) {
                val o = iterator.next()
                if (s2 == o.citem) {
                    iterator.remove()
                }
            }
        }
    }

    fun onRequestFinished(task: WeatherDownloadTask) {
        checkDuplicateRequests(task.url)
    }

    /**
     * The cast throws ClassCastException for tasks that are not WeatherLoadTasks; removal happens
     * before the cancel check, so cancelled tasks also leave loadTasks.
     */
    fun onWeatherTaskFinish(e: TaskEvent) {
        App.threadGuard().check()
        val e1 = e.task
        val e2 = e1 as WeatherLoadTask
        val indexOf = loadTasks.indexOf(e2)
        if (indexOf != -1) {
            loadTasks.removeAt(indexOf)
        }
        else {
            severe("WeatherManager.onWeatherTaskFinish(), index not found")
        }
        if (e2.isCancelled()) {
            return
        }
        if (e2.error != null) {
            info("WeatherManager.onWeatherTaskFinish(), error...\n" + e2.error)
        }
        weatherTaskFinished.fire(e)
    }

    /**
     * Does not look for an equal task first; callers use findRequest or hasPendingRequest for
     * that.
     */
    fun addLoadTask(task: WeatherLoadTask) {
        App.threadGuard().check()
        loadTasks.add(task)
        val y1 = NewTask(task)
        loadTaskEvents.fire(y1)
    }

    /**
     * The user's own weather, read from the user weather cache at start.
     */
    var userWeather: CurrentWeather? = null

    /**
     * Replaces any earlier user weather with a new object and tells listeners at once.
     */
    fun loadUserWeather(json: JsonObject) {
        userWeather = CurrentWeather().also { it.updateFromJson(json) }
        markDirty()
        notifyIfDirty()
    }

    /**
     * The provider settings kept for the given first home, if any.
     */
    fun findProvider(locationId: String?): ProviderSettings? = externalProvider?.takeIf { it.firstHomeId == locationId }

    /**
     * A provider choice changed: listeners hear of it at once.
     */
    fun onProviderChanged() {
        markDirty()
        notifyIfDirty()
    }

    /**
     * Only sets the flag; nothing fires until notifyIfDirty is called, as createExternalProvider
     * relies on.
     */
    fun markDirty() {
        notifyPending = true
    }

    /**
     * True only for an explicit choice: an override, or an id from the enabled external provider;
     * defaults do not count, "nowcasting" always counts and unknown ids throw.
     */
    fun hasProviderFor(requestId: String): Boolean {
        var s = getOverrideProviderId(requestId)
        if (s == null && customProviderEnabled) {
            s = externalProvider?.getProviderId(requestId)
        }
        return s != null
    }

    /**
     * obj may be null; this neither marks dirty nor notifies, so listeners are not told about
     * restored providers.
     */
    fun restoreState(obj: JsonObject?) {
        val s = JsonUtil.getString(obj, "currentProviderId")
        currentProviderOverride = if (s != "") s else null
        val s1 = JsonUtil.getString(obj, "forecastProviderId")
        forecastProviderOverride = if (s1 != "") s1 else null
        externalProvider = ProviderSettings.fromJson(this, JsonUtil.getObject(obj, "firstHomeProviders"))
        providerSettings.load(obj)
    }

    /**
     * Precedence: the location's server provider, then getResolvedProviderId; an id that cannot be
     * resolved or has no LocationInfo throws.
     */
    fun getLocationProvider(s: String?, requestId: String): String? {
        App.threadGuard().check()
        val s1 = checkNotNull(AppBuild.locations.resolveId(s))
        val c1 = LocationInfos.find(s1) ?: throw IllegalStateException(s1 + " not found in LocationInfoCache")
        val provider = c1.serverInfo.providerFor(requestId)
        if (provider != null) {
            return provider
        }
        return getResolvedProviderId(requestId)
    }

    /**
     * Precedence: findLocationProviderId, then the override, then the location's server provider,
     * then defaultProviderId for US forecasts, then getResolvedProviderId. Unlike
     * getLocationProvider, an unknown location only skips the location-based steps.
     */
    fun resolveProviderId(s: String?, requestId: String): String? {
        App.threadGuard().check()
        val s1 = checkNotNull(AppBuild.locations.resolveId(s))
        var c1: LocationInfo? = LocationInfos.find(s1)
        var s2 = findLocationProviderId(s, requestId)
        if (s2 == null) {
            s2 = getOverrideProviderId(requestId)
        }
        if (s2 == null) {
            s2 = c1?.serverInfo?.providerFor(requestId)
        }
        // False when the location is unknown, so the US-only steps below treat it as outside the
        // US.
        val cond = c1 != null && c1.isUs()
        if (s2 == null && "forecast" == requestId && cond) {
            s2 = defaultProviderId
        }
        if (s2 == null) {
            s2 = getResolvedProviderId(requestId)
        }
        // NWS forecasts only cover US locations
        return if ("forecast" == requestId && "nws" == s2 && !cond) "yrno" else s2
    }

    fun updateRequestState() {
        requestState.register()
    }

    /**
     * Overrides are written even when null; "firstHomeProviders" is written only while an external
     * provider exists.
     */
    fun saveState(parent: MutableMap<String, JsonElement>) {
        JsonUtil.putString(parent, "currentProviderId", currentProviderOverride)
        JsonUtil.putString(parent, "forecastProviderId", forecastProviderOverride)
        val provider = externalProvider
        if (provider != null) {
            val map = LinkedHashMap<String, JsonElement>()
            JsonUtil.putObject(parent, "firstHomeProviders", JsonObject(map))
            provider.writeTo(map)
        }
        providerSettings.save(parent)
    }

    /**
     * The flag clears before firing, so a listener that marks dirty and calls this again gets a
     * nested fire instead of losing the change.
     */
    fun notifyIfDirty() {
        if (!notifyPending) {
            return
        }
        notifyPending = false
        weatherUpdated.fire(null)
    }

    /**
     * Replaces any existing external provider and marks dirty without firing; the next
     * notifyIfDirty delivers it.
     */
    fun createExternalProvider(s: String?): ProviderSettings {
        val p = ProviderSettings(this, s)
        externalProvider = p
        markDirty()
        return p
    }

    fun createWeatherRequest(locationId: String?, requestId: String?): WeatherRequest {
        App.threadGuard().check()
        return buildWeatherRequest(locationId, requestId, null)
    }

    /**
     * Validates in order: location id present and not empty after normalizing, requestId one of
     * "current", "forecast" or "nowcasting", location resolvable. A non-null s2 is used as the
     * custom url instead of the location's provider.
     */
    fun buildWeatherRequest(s: String?, s1: String?, s2: String?): WeatherRequest {
        App.threadGuard().check()
        if (s == null) {
            throw IllegalArgumentException("locationId is null")
        }
        if (GeoIds.normalizeId(s) == "") {
            throw IllegalArgumentException("locationId is an empty string")
        }
        if (s1 == null) {
            throw IllegalArgumentException("requestId is null")
        }
        if ("current" != s1 && "forecast" != s1 && "nowcasting" != s1) {
            throw IllegalArgumentException("Unexpected requestId=$s1")
        }
        val s3 = checkNotNull(AppBuild.locations.resolveId(s))
        val customUrl = if ((s2 != null)) s2 else findLocationProviderId(s, s1)
        // The request keeps the unresolved id as given, not s3.
        val d1 = WeatherRequest(s, s1, customUrl)
        d1.clientItem = updateSource
        // Only "current" requests get an empty params map and the station id of the resolved
        // location; a resolved id with no LocationInfo throws here.
        if (s1 == "current") {
            d1.params = HashMap()
            val s5 = AppBuild.locations.resolveId(s3)
            if (s5 != null) {
                var c1 = LocationInfos.find(s5) ?: throw IllegalStateException(s5 + " not found in LocationInfoCache")
                d1.stationId = c1.stationInfo?.id
            }
        }
        return d1
    }

    /**
     * Answers null at once while locations are not ready; with no visited locations it loads the
     * home record and passes it on unchecked; otherwise it starts the backward walk in
     * loadWeather.
     */
    fun requestWeather(requestId: String, debugId: String? = null, callback: (WeatherCacheRecord?) -> Unit) {
        App.threadGuard().check()
        if (!AppBuild.locations.isReady()) {
            callback(null)
            return
        }
        val locations = AppBuild.locations.geoLocationMonitor.visitedLocations
        if (locations.size == 0) {
            val d1 = createWeatherRequest(AppBuild.locations.homeId, requestId)
            if (WeatherManager.debugLocationId == debugId) {
                info("No geo-locations found, looking for resolved home weather, request...\n" + d1)
            }
            val task = WeatherCacheLoadTask(d1)
            task.onFinishCallback = HomeWeatherCallback(task, debugId, callback)
            task.start()
            return
        }
        if (WeatherManager.debugLocationId == debugId) {
            val homeId = AppBuild.locations.homeId
            // In the logging branch a null home id throws, even though the line above tolerates
            // it.
            val id = checkNotNull(AppBuild.locations.homeId)
            val location = LocationInfos.get(id)
            info("Start transient weather search, requestId=" + requestId + ", homeId=" + homeId + " " + location.name + "...")
        }
        // Search the geo-locations starting from the most recent one
        loadWeather(requestId, locations.size - 1, debugId) { e -> deliverTransientResult(debugId, callback, e) }
    }

    /**
     * Returns null for unknown locations. For "#home" current weather with a station, the server's
     * "current" provider is returned as it is, even null, with no fallback.
     */
    fun findLocationProviderId(s: String?, requestId: String): String? {
        App.threadGuard().check()
        val s1 = AppBuild.locations.resolveId(s)
        var c1 = LocationInfos.find(s1)
        if (c1 == null) {
            return null
        }
        if (s == "#home" && "current" == requestId) {
            if (c1.stationInfo != null) {
                return c1.serverInfo.providerFor("current")
            }
        }
        var s2 = c1.serverInfo.providerFor(requestId)
        // The global provider is used only when something was explicitly chosen, so null here
        // means the default applies; a non-US "nws" forecast becomes "yrno".
        if (s2 == null && hasProviderFor(requestId)) {
            s2 = getResolvedProviderId(requestId)
        }
        return if ("forecast" == requestId && "nws" == s2 && !c1.isUs()) "yrno" else s2
    }

    /**
     * Returns the first tracked task matching on resolved location, request kind, custom url and
     * force flag; customUrl is compared with equality, so two nulls match.
     */
    fun findRequest(abstractId: String, requestId: String, s: String?, forceLoad: Boolean): WeatherLoadTask? {
        val resolvedId = AppBuild.locations.resolveId(abstractId)
        App.threadGuard().check()
        for (x1 in loadTasks) {
            val request = x1.request
            if (request.resolvedId != resolvedId || request.requestId != requestId || s != request.customUrl || x1.forceLoad != forceLoad) {
                continue
            }
            return x1
        }
        return null
    }

    /**
     * Any request kind other than "current", unknown ones included, gives "yrno" without throwing.
     */
    fun getDefaultProviderFor(requestId: String): String {
        if (requestId == "current") {
            return "metar"
        }
        else {
            return "yrno"
        }
    }

    /**
     * timestamp comes from TimeUtil.now; citem holds the UrlUtil value and url the QueryUtil value
     * of the same parameter.
     */
    class RecentRequest {

        var timestamp = 0L

        var citem: String? = null

        var url: String? = null
    }

    /**
     * One instance per step of the backward walk; the search ends on a location outside
     * searchRadius, on a loaded and updated record, or when the walk runs out.
     */
    class TransientLoadCallback(
        private val cacheLoadTask: WeatherCacheLoadTask,
        private val cityInfo: LocationInfo,
        private val debugId: String?,
        private val callback: (WeatherCacheRecord?) -> Unit,
        private val requestId: String,
        private val index: Int
    ): Task2.FinishCallback {

        /**
         * Preference: the older result if updated; this record if loaded, unexpired and with a
         * download time; the older result on the same terms; this record with any download time,
         * even expired; else null.
         */
        private fun pickBestRecord(target: (WeatherCacheRecord?) -> Unit, e1: WeatherCacheRecord?, e2: WeatherCacheRecord?) {
            if (e2 != null && e2.isUpdated) {
                target(e2)
                return
            }
            if (e1 != null && e1.isLoaded && !e1.isExpired()) {
                if (e1.downloadTime != null) {
                    target(e1)
                    return
                }
                else {
                    CrashReporter.recordException(IllegalStateException("record.getDownloadTime() is null"))
                }
            }
            if (e2 != null && e2.isLoaded && !e2.isExpired()) {
                if (e2.downloadTime != null) {
                    target(e2)
                    return
                }
                else {
                    CrashReporter.recordException(IllegalStateException("record.getDownloadTime() is null"))
                }
            }
            if (e1?.downloadTime != null) {
                target(e1)
            } else {
                target(null)
            }
        }

        override fun onFinish(event: TaskEvent) {
            val e1 = cacheLoadTask.record
            // Both the visited location and home must have coordinates; a missing one throws.
            val d1 = checkNotNull(cityInfo.coordinates)
            val homeId = checkNotNull(AppBuild.locations.homeId)
            val c1 = LocationInfos.find(homeId) ?: throw IllegalStateException(homeId + " not found in LocationInfoCache")
            val d2 = checkNotNull(c1.coordinates)
            val e2 = GeoUtil.distance(d1.latitude, d1.longitude, d2.latitude, d2.longitude)
            val d3 = WeatherManager.searchRadius.toDouble()
            // Strictly less, so a distance equal to searchRadius counts as outside.
            val z: Boolean = e2 < d3
            val i2: Boolean = e1 != null && e1.isUpdated
            val i1: Boolean = e1 != null && e1.isLoaded
            if (WeatherManager.debugLocationId == debugId) {
                val name = cityInfo.name
                val id = cityInfo.id
                // Only for the log message; the comparisons use the raw distance.
                val d4 = e2 / 1000.0f
                val s1 = if (e1 != null) "ok" else "na"
                var s2: String? = null
                if (e1 != null) {
                    val i3 = e1.isLoaded
                    var s3 = ""
                    if (i3) {
                        val q = e1.isExpired()
                        val r = e1.isUpdated
                        val s4 = e1.downloadTime
                        var s5: String? = null
                        if (s4 != null) {
                            s5 = ", downloadTime=" + TimeUtil.formatTime(TimeUtil.toLocal(TimeUtil.parseTime(s4)))
                        }
                        s3 = ", isExpired=" + q + ", isUpdated=" + r + s5
                    }
                    s2 = ", isDownloaded=" + i3 + s3
                }
                info("transient weather cache loaded, name=" + name + " (" + id + "), distance=" + d4 + ", insideRadius=" + z + ", record=" + s1 + s2)
            }
            // A location outside the radius ends the whole search with null; older visited
            // locations are not tried.
            if (!z) {
                callback(null)
                return
            }
            if (i1 && i2) {
                callback(e1)
                return
            }
            // With visited locations [A, B, C] and C inside the radius but not updated, this loads
            // B; whatever B's walk yields becomes e3 and is weighed against C's record.
            loadWeather(requestId, index - 1, debugId) { e3 -> pickBestRecord(callback, e1, e3) }
        }
    }

    class HomeWeatherCallback(
        private val cacheLoadTask: WeatherCacheLoadTask,
        private val debugId: String?,
        private val callback: (WeatherCacheRecord?) -> Unit
    ): Task2.FinishCallback {

        /**
         * Passes the home record on as it is, possibly null, with no radius or freshness checks.
         */
        override fun onFinish(event: TaskEvent) {
            val e1 = cacheLoadTask.record
            if (WeatherManager.debugLocationId == debugId) {
                info("resolved home, record...\n" + e1)
            }
            callback(e1)
        }
    }
}
