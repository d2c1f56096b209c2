package yo.core.weather.cache

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.json.JsonUtil
import rs.core.time.TimeUtil

/**
 * One cached weather reply for a location, request ("current", "forecast", "nowcasting") and
 * provider: when it was downloaded, how long it stays fresh, and the error if the download
 * failed. Subclasses hold the weather itself.
 */
abstract class WeatherCacheRecord(
    @JvmField val locationId: String,
    @JvmField val requestId: String,
    @JvmField val providerId: String,
) {
    private var resolvedProviderId: String? = null

    @JvmField
    var loaded = false

    var error: RsError? = null

    /**
     * GMT time of the download as text, null before any download.
     */
    var downloadTime: String? = null

    var expireAgeSec: Long = 0

    val isLoaded: Boolean
        get() = loaded

    val downloadGmt: Long
        get() = TimeUtil.parseGmt(downloadTime)

    val recordTime: Long
        get() = downloadGmt

    val expireAge: Long
        get() = expireAgeSec

    open val stationId: String?
        get() = null

    fun resolvedProviderId(): String? = resolvedProviderId

    fun setResolvedProviderId(value: String?) {
        resolvedProviderId = value
    }

    fun isExpired(): Boolean {
        val gmt = downloadGmt
        if (TimeUtil.isNaN(gmt)) return true
        return TimeUtil.gmtNow() >= gmt + expireAgeSec * 1000
    }

    /**
     * Downloaded without error and still fresh.
     */
    val isUpdated: Boolean
        get() = loaded && error == null && !isExpired()

    /**
     * Fresh, and downloaded at or after time (any time when time is negative).
     */
    fun isUpdatedSince(time: Long): Boolean {
        if (!loaded || isExpired()) return false
        return time < 0 || downloadGmt >= time
    }

    fun isUpToDate(): Boolean = isUpdated

    abstract fun copy(): WeatherCacheRecord

    /**
     * The subclass's copy (its weather) with this record's own state: a forecast read from the cache
     * through a clone is applied only when loaded.
     */
    fun clone(): Any = copy().also {
        it.loaded = loaded
        it.error = error
        it.downloadTime = downloadTime
        it.expireAgeSec = expireAgeSec
    }

    abstract fun parseJson(json: JsonObject?)

    abstract fun writeWeather(json: MutableMap<String, JsonElement>)

    open fun readAlertReport(json: JsonObject) {}

    open fun writeAlertReport(json: MutableMap<String, JsonElement>) {}

    /**
     * Reads the record as writeJson() wrote it.
     */
    fun readJson(json: JsonObject) {
        downloadTime = JsonUtil.getString(json, "downloadTime")
        expireAgeSec = JsonUtil.getString(json, "expireAgeSec")?.toLongOrNull() ?: 0
        val errorJson = JsonUtil.getObject(json, "error")
        error = if (errorJson == null) null else RsError(JsonUtil.getString(errorJson, "id") ?: "error", JsonUtil.getString(errorJson, "message"))
        readAlertReport(json)
        val weather = JsonUtil.getObject(json, "weather")
        if (weather != null) parseJson(weather)
    }

    fun writeJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.putString(map, "downloadTime", downloadTime)
        JsonUtil.putString(map, "expireAgeSec", expireAgeSec.toString())
        error?.let {
            val e = LinkedHashMap<String, JsonElement>()
            JsonUtil.putString(e, "id", it.id)
            JsonUtil.putString(e, "message", it.message)
            map["error"] = JsonObject(e)
        }
        writeAlertReport(map)
        if (loaded) {
            val weather = LinkedHashMap<String, JsonElement>()
            writeWeather(weather)
            map["weather"] = JsonObject(weather)
        }
        return JsonObject(map)
    }

    override fun toString(): String = "WeatherCacheRecord(downloadTime=$downloadTime, expireAgeSec=$expireAgeSec, error=$error)"
}
