/*
 * Describes one weather request: the location id as given, its resolved id, the request type and
 * an optional custom URL. It also carries mutable options and load state that the weather loading
 * code reads and sets. The constructor resolves the id through the location manager and asserts
 * the app thread, so a request can only be created on that thread.
 */
package yo.core.weather

import rs.core.App
import rs.core.DebugUtil
import yo.core.AppBuild
import yo.core.location.GeoIds

class WeatherRequest(
    @JvmField var abstractId: String,
    @JvmField var requestId: String,
    @JvmField val customUrl: String?
) {
    /**
     * Set once in init from abstractId, so it does not follow later changes to abstractId.
     */
    @JvmField
    val resolvedId: String
    @JvmField
    var params: MutableMap<String, String> = HashMap()
    @JvmField
    var stationId: String? = null
    @JvmField
    var ignoreServerCache = false
    @JvmField
    var clientItem: String? = null

    @JvmField
    var forceLoad = false

    @JvmField
    var loadTime = 0L

    @JvmField
    var fromCache = false

    /**
     * Asked for by a background job rather than a screen.
     */
    @JvmField
    var background = false

    private var valid = true

    /**
     * -1 means not loaded and 0 means loaded, as set by setLoaded.
     */
    @JvmField
    var lastUpdated = -1L

    val isValid: Boolean
        get() = valid

    val isUpdated: Boolean
        get() = this.lastUpdated == 0L

    init {
        App.getThreadController().assertThread()
        val resolvedId0 = AppBuild.locationManager.resolveId(abstractId)
        // Throws if the location manager cannot resolve the id; the resolved id is then
        // normalized.
        this.resolvedId = GeoIds.normalizeId(checkNotNull(resolvedId0))

        val resolvedIdToRealId = GeoIds.denormalize(abstractId)
        // Rejects an id that denormalizes to an empty string, after resolvedId has already been
        // computed.
        if ("" == resolvedIdToRealId) {
            throw IllegalArgumentException("locationId is an empty string")
        }
    }

    fun getAbstractId(): String {
        return abstractId
    }

    fun isIgnoreServerCache(): Boolean {
        return ignoreServerCache
    }

    fun setIgnoreServerCache(ignoreServerCache: Boolean) {
        this.ignoreServerCache = ignoreServerCache
    }

    fun getLastUpdated(): Long {
        return lastUpdated
    }

    fun setLastUpdated(value: Long) {
        this.lastUpdated = value
    }

    fun getCustomUrl(): String? {
        return customUrl
    }

    fun getRequestId(): String {
        return requestId
    }

    fun getResolvedId(): String {
        return resolvedId
    }

    fun getStationId(): String? {
        return stationId
    }

    fun setStationId(stationId: String?) {
        this.stationId = stationId
    }

    fun setLoaded(value: Boolean) {
        // setLoaded(true) makes isUpdated true; setLoaded(false) restores the initial -1.
        this.lastUpdated = if (value) 0 else -1
    }

    fun getServerUrl(): String {
        // A custom URL is returned when set; otherwise the provider id from WeatherManager is
        // returned, and this throws if none resolves.
        return customUrl ?: checkNotNull(WeatherManager.resolveProviderId(this.abstractId, this.requestId))
    }

    val isHome: Boolean
        get() = abstractId == "#home"

    /**
     * For example, abstractId "#home" with a different resolved id, request "current" and no
     * custom URL gives "#home(<resolved>)/current/null". Station, cache flag, client item and
     * params follow when they are set.
     */
    override fun toString(): String {
        var result = abstractId
        if (abstractId != resolvedId) {
            result += "(" + resolvedId + ")"
        }
        result += "/" + requestId
        result += "/" + customUrl
        if (stationId != null) {
            result += ", stationId=" + stationId
        }
        if (ignoreServerCache) {
            result += ", ignoreServerCache=" + ignoreServerCache
        }
        if (clientItem != null) {
            result += ", clientItem=" + clientItem
        }

        val params = DebugUtil.mapToString(this.params)
        if (params != null && ("" != params)) {
            result += "\nparams...\n" + params
        }
        return result
    }

    companion object {
        /**
         * Mutable and shared by all requests; it starts with "current" and "forecast".
         */
        @JvmField
        val supportedTypes: MutableList<String> = ArrayList(listOf("current", "forecast"))
    }
}
