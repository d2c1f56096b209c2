/*
 * Holds a cached forecast as a chain of WeatherPeriod intervals parsed from JSON and writes it
 * back in the same shape. applyJson takes header fields (url, provider, link, updateTime) from one
 * object and the "intervals" block from another. Each interval is parsed by parseInterval into a
 * record drawn from a reusable pool through nextRecord. Each interval ends where the next starts,
 * and the last ends at its own "finish". writeWeather rebuilds the header and interval array
 * through addIntervals, so that update(json) can read back what it wrote. The record is marked
 * loaded only after a non-empty interval list with known start and end times has been parsed.
 */
package yo.core.weather.cache

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.core.json.JsonUtil
import rs.core.severe
import rs.core.service.CrashReporter
import rs.core.time.DateRange
import rs.core.time.TimeUtil
import yo.core.weather.WeatherPeriod
import yo.core.weather.WeatherText
import yo.core.weather.part.WeatherLink
import obralio.KeyedStringDataEntity
import obralio.TimeDataEntity

class ForecastWeatherEntry(locationId: String, requestId: String, providerId: String) : WeatherCacheRecord(locationId, requestId, providerId) {

    /**
     * This list is replaced wholesale on each parse that finds an interval array, and its elements
     * are objects from the records pool.
     */
    private var intervals: List<WeatherPeriod> = ArrayList()
    private var link: WeatherLink? = null
    private var updateTime: TimeDataEntity? = null
    /**
     * Parsed from the intervals block's "finish", it stays 0 until a parse succeeds.
     */
    private var endTime: Long = 0
    private var timeRange: DateRange? = null
    /**
     * Pool of WeatherPeriod objects reused across parses; poolIndex counts how many the current
     * parse has taken. A later parse overwrites the objects that an earlier intervals list, or a
     * copy made by copy(), still references.
     */
    private var records = ArrayList<WeatherPeriod>()
    private var poolIndex: Int = 0
    private var finish: String? = null
    private var url: String? = null

    fun getEndTime() = endTime

    fun getIntervals() = intervals

    fun getLink() = link

    /**
     * Returns 0 when no update time has been parsed.
     */
    fun getUpdateTime() = updateTime?.time ?: 0L

    /**
     * Updates the forecast from [json], which holds both the header fields and the intervals.
     */
    fun update(json: JsonObject?) {
        applyJson(json, json)
    }

    fun update(wunderDay: JsonObject?, intervals: JsonObject?) {
        // When no separate intervals object is given, both header and intervals are read from
        // wunderDay.
        applyJson(wunderDay, intervals ?: wunderDay)
    }

    /**
     * Emits one object per interval with a formatted "start" and its weather fields, and adds
     * "finish" only to the last one; with three intervals, only index 2 carries it.
     */
    private fun addIntervals(result: MutableList<JsonElement>) {
        val len = intervals.size
        for (i in 0 until len) {
            val weather = intervals[i]
            val fields = LinkedHashMap<String, JsonElement>()
            JsonUtil.putString(fields, "start", TimeUtil.formatTime(weather.startMs))
            weather.weatherData.putInto(fields)
            if (i == len - 1) JsonUtil.putString(fields, "finish", this.finish)
            result.add(JsonObject(fields))
        }
    }

    // Each interval ends where the next one starts; the last one ends at its own "finish".
    private fun applyJson(wunderDay: JsonObject?, json: JsonObject?) {
        // A null header leaves all earlier state unchanged.
        if (wunderDay == null) return
        var prev: WeatherPeriod? = null
        var isFirst = true
        this.url = wunderDay["url"]?.jsonPrimitive?.content
        setResolvedProviderId(JsonUtil.findString(JsonUtil.findObject(wunderDay, "provider"), "id"))
        val linkJson = JsonUtil.findObject(wunderDay, "link")
        val l = WeatherLink()
        l.fromJson(linkJson)
        this.link = l
        val time = TimeDataEntity()
        time.readFrom(JsonUtil.findObject(wunderDay, "updateTime"))
        this.updateTime = time
        val intervalsJson = JsonUtil.findObject(json, "intervals")
        val intervalsObj = JsonUtil.findArray(intervalsJson, "interval")

        if (intervalsObj != null) {
            // Resets the pool so this parse reuses records from the start.
            this.poolIndex = 0
            val intervals = mutableListOf<WeatherPeriod>()
            var intervalJson: JsonObject? = null
            for (i in 0 until intervalsObj.size) {
                intervalJson = intervalsObj[i] as JsonObject
                // Entries with an "unknown" key are skipped and never join the chain.
                if (JsonUtil.findString(intervalJson, "unknown") != null) continue
                val obj = this.parseInterval(intervalJson)
                obj.label = requestId
                obj.createdMs = this.updateTime?.time ?: 0L
                // An entry with an unset start is skipped, but its pool record has already been
                // consumed.
                if (TimeUtil.isUnset(obj.startMs)) continue
                if (prev != null) {
                    // A gap of more than a day between starts is reported, except for provider
                    // "owm", and the interval is still accepted.
                    if (obj.startMs - prev.startMs > TimeUtil.DAY && providerId != "owm") {
                        CrashReporter.setString("url", url)
                        CrashReporter.setString("interval.start", TimeUtil.formatForLog(obj.startMs))
                        CrashReporter.setString("prevInterval.start", TimeUtil.formatForLog(prev.startMs))
                        CrashReporter.setString("location", this.locationId)
                        CrashReporter.setString("provider", providerId)
                        CrashReporter.recordException(IllegalStateException("unexpectedly long interval"))
                    }
                    // For example, starts at 10:00 and 13:00 give the first interval the span
                    // 10:00–13:00.
                    prev.endMs = obj.startMs
                    // If starts go backwards, the earlier interval is removed from the list and
                    // the case is reported.
                    if (prev.endMs < prev.startMs) {
                        intervals.remove(prev)
                        CrashReporter.setString("url", this.url)
                        CrashReporter.setString("json", JsonUtil.stringify(wunderDay))
                        CrashReporter.setInt("index", i)
                        CrashReporter.setString("provider", providerId)
                        CrashReporter.setString("from", TimeUtil.formatForLog(prev.startMs))
                        CrashReporter.setString("to", TimeUtil.formatForLog(prev.endMs))
                        CrashReporter.recordException(IllegalStateException("ForecastWeatherRecord interval, from > to"))
                    }
                    prev.next = obj
                    if (isFirst) isFirst = false
                }
                intervals.add(obj)
                prev = obj
            }

            // intervalJson is the last array element visited, even one that was skipped, so the
            // final interval's "finish" comes from that element.
            if (intervalJson != null && intervals.isNotEmpty()) {
                val next = intervals[0]
                if (prev != null) {
                    prev.endMs = TimeUtil.parseTime(JsonUtil.findString(intervalJson, "finish"))
                } else {
                    prev = next
                }
                this.intervals = intervals
                // If a bound is unset, the new intervals list is kept, but timeRange, finish,
                // endTime and loaded keep their earlier values.
                if (TimeUtil.isUnset(next.startMs) || TimeUtil.isUnset(prev.endMs)) {
                    severe("ForecastWeather.update(), start or end time is missing")
                    return
                }

                this.timeRange = DateRange(next.startMs, prev.endMs)
                // This "finish" belongs to the intervals object, not to the last interval entry
                // used above.
                this.finish = JsonUtil.findString(intervalsJson, "finish")
                this.endTime = TimeUtil.parseTime(this.finish)
                this.loaded = true
            }
        }

    }

    // Reuses pooled records before allocating new ones.
    private fun nextRecord(): WeatherPeriod {
        // After a parse of five intervals and a re-parse of three, records 0 to 2 are reused and
        // records 3 and 4 stay pooled but unused.
        var result: WeatherPeriod
        if (this.poolIndex < records.size) {
            result = records[this.poolIndex]
            result.next = null
        } else {
            result = WeatherPeriod()
            records.add(result)
        }
        this.poolIndex++
        return result
    }

    private fun parseInterval(intervalJson: JsonObject): WeatherPeriod {
        val result = this.nextRecord()
        // A missing start throws, which aborts applyJson after the header fields have already been
        // updated.
        val start = JsonUtil.findString(intervalJson, "start")
            ?: throw RuntimeException("start missing, n...\n" + JsonUtil.stringify(intervalJson))
        result.startMs = TimeUtil.parseTime(start)
        result.weatherData.updateFromJson(intervalJson)
        val sky = JsonUtil.findObject(JsonUtil.findObject(intervalJson, "sky"), "precipitation")
        if (sky != null) {
            val precipitation = result.weatherData.sky.precipitation
            val amount = JsonUtil.findObject(sky, "amount")
            // The amount is applied only when a "value" string is present and parses to a number
            // that is not NaN. Intensity is derived from it only if parsing had not already set
            // one.
            if(amount != null && JsonUtil.findString(amount, "value") != null) {
                val value = JsonUtil.findFloat(amount, "value")
                if (!value.isNaN()) {
                    if (precipitation.intensity == null) {
                        precipitation.intensity = WeatherText.precipitationIntensity(value)
                    }
                    precipitation.amount = value
                }
            }
        }

        // Commits the direct edits to precipitation made above.
        result.weatherData.flushChanges()
        return result
    }

    override fun copy(): WeatherCacheRecord {
        val result = ForecastWeatherEntry(locationId, requestId, providerId)
        // The lists are new, but the WeatherPeriod objects, link and updateTime are shared; only
        // timeRange is rebuilt.
        result.intervals = ArrayList(intervals)
        result.setResolvedProviderId(resolvedProviderId())
        result.link = this.link
        result.updateTime = this.updateTime
        result.endTime = this.endTime
        if (this.timeRange != null) {
            result.timeRange = DateRange(this.timeRange!!.start, this.timeRange!!.end)
        }
        result.poolIndex = this.poolIndex
        result.records = ArrayList(this.records)
        result.finish = this.finish
        result.url = this.url
        return result
    }

    override fun parseJson(json: JsonObject?) {
        this.update(json)
    }

    override fun writeWeather(json: MutableMap<String, JsonElement>) {
        JsonUtil.putObject(json, "provider", KeyedStringDataEntity(providerId, "id").toJsonObject())
        val l = link
        if (l != null) JsonUtil.putObject(json, "link", l.toJson())
        val u = updateTime
        if (u != null) JsonUtil.putObject(json, "updateTime", u.toJsonObject())
        // Writes the same provider, link, updateTime, intervals and url keys that applyJson reads,
        // plus a "format" marker.
        JsonUtil.putString(json, "format", "intervals")
        val intervals = ArrayList<JsonElement>()
        this.addIntervals(intervals)
        val intervalsJson = LinkedHashMap<String, JsonElement>()
        JsonUtil.putArray(intervalsJson, "interval", JsonArray(intervals))
        JsonUtil.putString(intervalsJson, "finish", this.finish)
        JsonUtil.putObject(json, "intervals", JsonObject(intervalsJson))
        JsonUtil.putString(json, "url", this.url)
    }

    fun setUrl(value: String?) {
        this.url = value
    }

    override fun toString(): String {
        val hasWeather = this.intervals.isNotEmpty()
        return "${super.toString()}: location=$locationId, request=$requestId, provider=$providerId, hasWeather=${hasWeather}"
    }

}
