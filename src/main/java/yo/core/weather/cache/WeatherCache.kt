package yo.core.weather.cache

import kotlinx.serialization.json.JsonObject
import rs.core.App
import rs.core.RsError
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.json.JsonUtil
import rs.core.time.TimeUtil
import yo.core.weather.WeatherDownloadTask
import yo.core.weather.WeatherRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 * Weather replies by location, request and provider: kept in memory and written as one JSON file
 * each under directory. A change is announced through changeSignal when flushPending() runs.
 */
class WeatherCache(val directory: String) {
    /**
     * A record was stored.
     */
    class WeatherCacheChangeEvent(@JvmField val record: WeatherCacheRecord) : Event(Event.CHANGE) {
        val locationId: String
            get() = record.locationId

        val requestId: String
            get() = record.requestId
    }

    @JvmField
    val changeSignal = FunctionSignal<WeatherCacheChangeEvent>()

    private val records = HashMap<String, WeatherCacheRecord>()
    private val pending = ArrayList<WeatherCacheChangeEvent>()

    /**
     * The record in memory for the request, a copy when copy is set; null when it was not loaded.
     */
    fun findRecord(request: WeatherRequest, copy: Boolean): WeatherCacheRecord? {
        val record = synchronized(records) { records[keyOf(request)] } ?: return null
        return if (copy) record.clone() as WeatherCacheRecord else record
    }

    /**
     * Stores what a download brought: the weather of the reply, or its error.
     */
    fun put(task: WeatherDownloadTask) {
        App.threadController.checkThread()
        val request = task.request
        val json = task.getJson() as? JsonObject
        val record = createRecord(request.getResolvedId(), request.getRequestId(), request.getServerUrl(), json, task.error)
        val key = keyOf(request)
        synchronized(records) { records[key] = record }
        pending.add(WeatherCacheChangeEvent(record))
        val text = JsonUtil.toJson(record.writeJson())
        val file = File(directory, fileName(key))
        App.taskScope().launch(Dispatchers.IO) { writeFile(file, text) }
        // Announced at once: the places showing this location's weather reload it from here.
        flushPending()
    }

    /**
     * Announces the records stored since the last flush.
     */
    fun flushPending() {
        if (pending.isEmpty()) return
        val events = ArrayList(pending)
        pending.clear()
        for (e in events) changeSignal.fire(e)
    }

    /**
     * Reads the record of a request (its resolved location, request and provider ids, taken on the
     * main thread) from memory or its file; null when none was stored. Runs off the main thread.
     */
    internal fun load(locationId: String, requestId: String, providerId: String): WeatherCacheRecord? {
        val key = "$locationId/$requestId/$providerId"
        synchronized(records) {
            records[key]?.let { return it }
        }
        val file = File(directory, fileName(key))
        if (!file.exists()) return null
        val json = try {
            JsonUtil.parse(file.readText()) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: return null
        val record = newRecord(locationId, requestId, providerId)
        record.readJson(json)
        return synchronized(records) {
            records.getOrPut(key) { record }
        }
    }

    /**
     * Deletes the files of records downloaded more than maxAgeMs ago.
     */
    fun purge(maxAgeMs: Long) {
        val now = TimeUtil.gmtNow()
        val files = File(directory).listFiles() ?: return
        for (file in files) {
            if (now - file.lastModified() > maxAgeMs) file.delete()
        }
    }

    companion object {
        const val CURRENT_EXPIRE_AGE_SEC = 15 * 60L
        const val FORECAST_EXPIRE_AGE_SEC = 60 * 60L
        const val ERROR_EXPIRE_AGE_SEC = 5 * 60L

        fun newRecord(locationId: String, requestId: String, providerId: String): WeatherCacheRecord =
            if (requestId == "current") CurrentWeatherEntry(locationId, requestId, providerId)
            else ForecastWeatherEntry(locationId, requestId, providerId)

        /**
         * A record from a server reply: its "weather" node, or the error of the reply (an
         * "error" node in the weather or beside it, or the download's own) when there is no weather.
         */
        fun createRecord(locationId: String, requestId: String, providerId: String, reply: JsonObject?, downloadError: RsError?): WeatherCacheRecord {
            val record = newRecord(locationId, requestId, providerId)
            record.downloadTime = TimeUtil.formatGmt(TimeUtil.gmtNow())
            val weather = JsonUtil.getObject(reply, "weather")
            val errorJson = JsonUtil.getObject(weather, "error") ?: JsonUtil.getObject(reply, "error")
            record.error = when {
                downloadError != null -> downloadError
                errorJson != null -> RsError(JsonUtil.getString(errorJson, "id") ?: "error", JsonUtil.getString(errorJson, "message"))
                weather == null -> RsError("error", "No weather")
                else -> null
            }
            if (record.error == null) {
                record.parseJson(weather)
                record.expireAgeSec = JsonUtil.getString(reply, "expireAgeSec")?.toLongOrNull()
                    ?: if (requestId == "current") CURRENT_EXPIRE_AGE_SEC else FORECAST_EXPIRE_AGE_SEC
            } else {
                record.expireAgeSec = ERROR_EXPIRE_AGE_SEC
            }
            reply?.let { record.readAlertReport(it) }
            return record
        }

        private fun keyOf(request: WeatherRequest): String =
            request.getResolvedId() + "/" + request.getRequestId() + "/" + request.getServerUrl()

        private fun fileName(key: String): String = key.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".json"

        private fun writeFile(file: File, text: String) {
            file.parentFile?.mkdirs()
            file.writeText(text)
        }
    }
}
