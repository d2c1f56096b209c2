/*
 * Loads a location's LocationInfo from the LocationInfos cache, the database or the server, and
 * merges the server JSON into the cache. doInit picks the path: coordinates or forceServer go
 * straight to downloadPrimary. Otherwise a cached entry ends the load at once, while a miss starts
 * a LocationInfoDbLoadTask whose empty result falls back to downloadPrimary. The primary
 * response's "l" node is kept; if it names a city, that city comes from the cache, the database or
 * a second request. continueLoad waits for any pending location-manager task, then finishLoad
 * writes both nodes into cached LocationInfo objects and flags new or updated landscapes.
 */
package yo.core.location

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.App
import rs.core.RsError
import rs.core.event.ObjectEventListener
import rs.core.json.JsonRequestTask
import rs.core.json.JsonUtil
import rs.core.locale.LocalizedStrings
import rs.core.net.UrlUtil
import rs.core.p
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.TaskWrapper
import rs.core.util.UniqueIds
import yo.core.AppBuild
import yo.core.server.ServerConfig

class LocationInfoLoadTask(val request: ServerLocationInfoRequest) : CompositeTask() {
    @JvmField
    var manual = false
    var forceServer = false

    /**
     * When true, a database miss in onDbLoadFinish throws instead of falling back to a server
     * download.
     */
    private var expectedOnDisk = false

    /**
     * Passed to ServerConfig.buildWorldRequestUrl for both the primary and the city request URLs.
     */
    var serverBase: String? = null
    private var primaryTask: JsonRequestTask? = null
    private var cityTask: JsonRequestTask? = null

    /**
     * Sets primaryFinished, which only feeds the diagnostic in finishLoad. A successful or
     * cancelled request whose JSON is an object continues in onPrimaryJsonFinish.
     */
    private val primaryListener: Task2.FinishCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as JsonRequestTask
            primaryFinished = true
            if (task.isSuccess || task.isCancelled) {
                val json = task.json;
                // A null body is reported and then falls into the not-an-object branch below,
                // because null is not a JsonObject. The only exception is when this composite task
                // is already cancelled.
                if (json == null) {
                    if (isCancelled) return
                    CrashReporter.setBoolean("task.isCancelled()", task.isCancelled)
                    CrashReporter.setString("task.getUri()", task.url)
                    CrashReporter.recordException(IllegalStateException("task.getJson() is null, though task is success"))
                }
                if (json !is JsonObject) {
                    errorFinish(RsError("error", LocalizedStrings.get("Error"), "Not a json object"))
                    return
                }
                onPrimaryJsonFinish(task, json.jsonObject)
                return
            }
        }
    }

    /**
     * A cancelled city request cancels the whole load. A successful one hands its JSON to
     * onCityJsonFinish.
     */
    private val cityListener: ObjectEventListener<TaskEvent> = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            onCityTaskFinish(value)
        }

        private fun onCityTaskFinish(value: TaskEvent) {
            val task = value.task as JsonRequestTask
            p("LocationInfoLoadTask.onCityTaskFinish(), success=" + task.isSuccess + ", json...\n" + task.json)
            if (task.isCancelled) {
                if (!isCancelled) cancel()
                return
            }
            if (task.isSuccess) {
                onCityJsonFinish(task.json?.jsonObject)
            }
        }
    }

    init {
        // The task must be created on the thread that the thread controller checks for.
        App.getThreadController().assertThread()
        if (request.clientItem == null) {
            CrashReporter.recordException(IllegalStateException("request.clientItem missing"))
        }
        name = "LocationInfoLoadTask"
        label = "Loading location details..."
    }

    /**
     * Compares the server's landscape items with those known before readJson replaced them. Items
     * absent from the old list get isNew, and items whose version rose get isUpdated; both are
     * appended to state.landscapeItems. Example: old [a v1], new [a v2, b v1] gives a updated and
     * b new, and the state gets both. The method does nothing when either list is null, for
     * instance when the location was not cached before.
     */
    private fun checkLandscapeUpdates(info: LocationInfo, oldAvailableItems: Array<CityLink.LandscapeItem>?) {
        val infoAvailableItems = info.serverInfo.landscapeItems
        if (infoAvailableItems == null || oldAvailableItems == null) return
        val state = info.state
        val old = oldAvailableItems.asList()
        val defaultItemHash = -1
        for (item in infoAvailableItems) {
            // indexOf matches by equals; -1 means the item is absent, and any other value is the
            // index of the matching old item.
            val hash = old.indexOf(item)
            if (hash == defaultItemHash) {
                item.isNew = true // Mark item as new.
                state.landscapeItems.add(item)
                p("LocationInfoLoadTask.checkLandscapeUpdates(), new landscape found " + item.id)
            } else {
                val oldItem = oldAvailableItems[hash]
                item.isUpdated = false // Drop mark.
                if (oldItem.version < item.version) {
                    item.isUpdated = true
                    state.landscapeItems.add(item)
                }
            }
        }
    }

    /**
     * The city request copies background, noCache and clientItem from the primary request, so both
     * URLs carry the same flags; its result arrives through cityListener.
     */
    private fun downloadCity(id: String) {
        var request = ServerLocationInfoRequest(id)
        request.background = this.request.background
        request.noCache = this.request.noCache
        if (this.request.clientItem == null) CrashReporter.recordException(IllegalStateException("request.clientItem missing"))
        request.clientItem = this.request.clientItem
        request.background = this.request.background
        val uri: String = buildServerUrl(request, serverBase)
        val task = JsonRequestTask(uri)
        task.manual = manual
        task.userCanRetryAfterError = userCanRetryAfterError
        task.onFinishSignal.addListener(cityListener)
        // Added as a child of this composite task, so the load does not end before the city
        // request does.
        add(task)
        cityTask = task
    }

    private fun downloadPrimary() {
        val uri: String = buildServerUrl(request, serverBase)
        val task = JsonRequestTask(uri)
        task.manual = manual
        task.userCanRetryAfterError = userCanRetryAfterError
        task.onFinishCallback = primaryListener
        add(task)
        primaryTask = task
    }

    private var cityLocationInfo: LocationInfo? = null

    /**
     * Decides whether the cached or stored city can be used. It needs primaryLocationNode and its
     * "city" field. A null city, or a digest that differs from e_city_digest, triggers a city
     * download. A missing digest is reported and the given city is kept.
     */
    private fun onPrimaryTaskSuccess(cityLocationInfo: LocationInfo?) {
        this.cityLocationInfo = cityLocationInfo
        val node = primaryLocationNode ?: error("Required value was null.")
        val cityLocationId = JsonUtil.getString(node, "city") ?: error("Required value was null.")
        if (cityLocationInfo == null) {
            downloadCity(cityLocationId)
            return
        }
        val cityDigest = JsonUtil.getString(node, "e_city_digest")
        if (cityDigest != null) {
            if (cityLocationInfo.serverInfo.digest != cityDigest) {
                downloadCity(cityLocationId)
                return
            }
        } else {
            CrashReporter.setString("request", request.toString())
            CrashReporter.recordException(IllegalStateException("LocationInfoLoadTask.onPrimaryTaskSuccess(), city digest missing"))
        }
        continueLoad()
    }

    private var primaryFinished = false

    private var primaryLocationNode: JsonObject? = null
    private var cityLocationNode: JsonObject? = null

    @JvmField
    var lat = Double.NaN

    @JvmField
    var lon = Float.NaN
    var locationInfo: LocationInfo? = null
        private set

    /**
     * Keeps the city response's "l" node for finishLoad, which prefers it over cityLocationInfo.
     */
    private fun onCityJsonFinish(locationNode: JsonObject?) {
        cityLocationNode = JsonUtil.getJsonObject(locationNode, "l")
        checkNotNull(locationNode) { ("\n     locationNode is null, myCityTask.url=" + cityTask?.url + ", json...\n     " + locationNode + "\n     ").trimIndent() }
        continueLoad()
    }

    /**
     * On a database hit locationInfo is set and no child task is added, so the load ends with that
     * result. A stored district must carry its city with a digest that matches its own cityDigest.
     */
    private fun onDbLoadFinish(e: TaskEvent) {
        val info = (e.task as LocationInfoDbLoadTask).location
        locationInfo = info
        if (info != null) {
            if (info.serverInfo.isDistrict) {
                val cityInfo = info.cityInfo
                checkNotNull(cityInfo)
                check(info.serverInfo.cityDigest == cityInfo.serverInfo.digest)
            }
            // nothing to do, there we have complete info
        } else {
            if (expectedOnDisk) {
                CrashReporter.setString("locationId", request.id)
                throw IllegalStateException("LocationInfo not found, but expected on disk")
            } else {
                downloadPrimary()
            }
        }
    }

    /**
     * If the location manager has a pending task, finishLoad is deferred until a wrapper around
     * that task finishes; otherwise it runs at once.
     */
    private fun continueLoad() {
        val task = AppBuild.locationManager.pendingTask
        if (task != null) {
            val wrapper: Task2 = TaskWrapper(task)
            wrapper.onFinishCallbackFun = { finishLoad() }
            add(wrapper)
        } else {
            finishLoad()
        }
    }

    @Suppress("ConstantConditionIf", "KotlinConstantConditions")
    private fun finishLoad() {
        val cache = LocationInfos
        check(!cache.isLoading)
        p("LocationInfoLoadTask.onDownloadFinish(), request=" + request)
        if (primaryLocationNode == null) {
            throw IllegalStateException("primaryLocationNode is null, request=" + request + ", onPrimaryTaskFinishCalled=" + primaryFinished + ", primaryTask.isSuccess()=" + (if (primaryTask != null) primaryTask!!.isSuccess else "null"))
        }
        // The primary node's id selects the cache entry to update. A missing id is reported and
        // the merge is skipped, leaving locationInfo unset.
        val id = GeoIds.normalizeIdOrNull(JsonUtil.getString(primaryLocationNode!!, "id"))
        if (id == null) {
            CrashReporter.setString("request", request.toString())
            CrashReporter.setString("node", JsonUtil.toJsonString(primaryLocationNode))
            CrashReporter.recordException(IllegalStateException("LocationInfoLoadTask.doFinish(), node.id is null"))
            return
        }
        // Starts from the cached or stored city, which is replaced only when a fresh city node was
        // downloaded.
        var cityInfo: LocationInfo? = cityLocationInfo
        if (cityLocationNode != null) {
            val cityId = GeoIds.normalizeIdOrNull(JsonUtil.getString(cityLocationNode!!, "id"))
            cityInfo = cache.find(cityId)
            if (cityInfo != null) {
                // The cached city object is updated in place and marked complete, so existing
                // references to it see the new data.
                cityInfo.serverInfo.readJson(cityLocationNode)
                cityInfo.state.all = true
            } else {
                cityInfo = LocationInfo(CityLink(cityLocationNode!!))
                cache.put(cityInfo!!)
            }
        }
        // Captured before readJson overwrites the link, so checkLandscapeUpdates can compare old
        // and new lists.
        val oldAvailableItems: Array<CityLink.LandscapeItem>?
        var info: LocationInfo? = cache.find(id)
        if (info != null) {
            val link = info.serverInfo
            oldAvailableItems = link.landscapeItems
            link.readJson(primaryLocationNode)
        } else {
            info = LocationInfo(CityLink(primaryLocationNode))
            oldAvailableItems = null
            if (cache.isLoading) {
                throw java.lang.IllegalStateException("LocationInfoCache is loading before an attempt to put() info")
            }
            cache.put(info)
        }
        check(!(info!!.serverInfo.isDistrict && cityInfo == null)) { "district with no cityInfo" }
        locationInfo = info
        info.cityInfo = cityInfo
        // move placeName from the location to its city
        if (cityInfo != null) {
            val placeName = info.placeName
            if (placeName != null && cityInfo.placeName == null) {
                cityInfo.placeName = placeName
                info.placeName = null
            }
        }

        checkLandscapeUpdates(info, oldAvailableItems)
        // Called last, after cityInfo, placeName and landscape flags are all set on info.
        info.apply()
    }

    private fun onCityDbLoadFinish(e: TaskEvent) {
        val info = (e.task as LocationInfoDbLoadTask).location
        onPrimaryTaskSuccess(info)
    }

    /**
     * Requires an id in the "l" node and stores that node. A location without a "city" field goes
     * straight to continueLoad. Otherwise the city is looked up in the cache, then in the
     * database.
     */
    private fun onPrimaryJsonFinish(task: JsonRequestTask, json: JsonObject?) {
        checkNotNull(json) { "json is null" }
        val node = JsonUtil.getJsonObject(json, "l")
        val id = GeoIds.normalizeIdOrNull(JsonUtil.getString(node, "id"))
        if (id == null) {
            CrashReporter.setString("url", task.url)
            throw IllegalStateException(("\n    id is null\n    locationNode...\n    " + JsonUtil.toJsonString(node) + ", json...\n    " + json + "\n    ").trimIndent())
        }
        primaryLocationNode = node
        // The city id is used as is, without normalizing, for both the cache lookup and the
        // database task.
        val cityId = JsonUtil.getString(node, "city")
        if (cityId == null) {
            continueLoad()
            return
        }
        val cityInfo = LocationInfos.find(cityId)
        if (cityInfo != null) {
            onPrimaryTaskSuccess(cityInfo)
            return
        }

        // The city is not in the cache, load it from the database
        val loader = LocationInfoDbLoadTask(cityId)
        // A database miss still reaches onPrimaryTaskSuccess, with null, which then downloads the
        // city.
        loader.onFinishSignal.add(this::onCityDbLoadFinish)
        add(loader)
    }

    /**
     * Clears results and JSON nodes once the task ends, so locationInfo must be read from the
     * finish handler.
     */
    override fun doAfterFinish() {
        primaryTask = null
        cityTask = null
        locationInfo = null
        primaryLocationNode = null
        cityLocationNode = null
    }

    override fun doInit() {
        val smth = name
        p("LocationInfoLoadTask.doInit(), request=" + request + ", task.name=" + smth)

        // A request with coordinates may have no id, so it cannot use the cache or the database.
        if (request.hasCoordinates() || forceServer) {
            // if we have geo coordinates we always try to ask server first
            downloadPrimary()
            return
        }

        // Throws when the request has neither an id nor coordinates and forceServer is false.
        val id = request.requireId()

        val cache = LocationInfos
        locationInfo = cache.find(id)
        if (locationInfo != null) {
            if (locationInfo!!.serverInfo.isDistrict) {
                // a district must come with its city
                checkNotNull(locationInfo!!.cityInfo)
            }
            // nothing to do, there we have complete info
            return
        }
        val task = LocationInfoDbLoadTask(id)
        task.onFinishSignal.add(this::onDbLoadFinish)
        add(task)
    }

    companion object {
        /**
         * Example: a request with an id, background on and noCache off produces the base URL,
         * "&detail=full" only when the server version is below 2, "&id=" plus the encoded id,
         * "&background", any "&citem=", "&output=json&format=2" and the client id parameter.
         */
        private fun buildServerUrl(request: ServerLocationInfoRequest, serverBase: String?): String {
            val builder: StringBuilder = ServerConfig.buildWorldRequestUrl(serverBase)
            if (ServerConfig.version < 2) builder.append("&detail=full")
            val id = request.id
            // An id takes precedence, so coordinates are sent only for requests without an id.
            if (id != null) {
                val encodedId = UrlUtil.encode(id)
                builder.append("&id=")
                builder.append(encodedId)
            } else if (request.hasCoordinates()) {
                builder.append("&lat=")
                builder.append(LocationManager2.formatDouble(request.lat.toDouble()))
                builder.append("&lon=")
                builder.append(LocationManager2.formatDouble(request.lon.toDouble()))
            } else {
                severe("poor ServerLocationInfoRequest")
            }
            if (request.background) builder.append("&background")
            if (request.noCache) {
                // A fresh unique value per call makes each URL distinct.
                val nocache = UniqueIds.next()
                builder.append("&no_cache=")
                builder.append(nocache)
            }
            val clientItem = request.clientItem
            if (clientItem != null) builder.append("&citem=" + clientItem)
            builder.append("&output=json&format=2")
            builder.append(ServerConfig.clientIdParam)
            return builder.toString()
        }
    }
}
