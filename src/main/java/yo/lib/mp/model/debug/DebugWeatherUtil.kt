package yo.lib.mp.model.debug

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.json.JsonUtil
import rs.core.time.TimeUtil

/**
 * Moves recorded weather (the promo's data files) to the time it is shown at: the current
 * weather's update time to now, the forecast's intervals by whole days so that they begin on the
 * present local day and keep their hours.
 */
object DebugWeatherUtil {
    @JvmStatic
    fun adjustCurrentDomStartTime(json: JsonObject, now: Long): JsonObject {
        val updateTime = JsonUtil.getObject(json, "updateTime")?.toMutableMap() ?: mutableMapOf()
        JsonUtil.putString(updateTime, "value", TimeUtil.formatTime(now))
        val map = json.toMutableMap()
        map["updateTime"] = JsonObject(updateTime)
        return JsonObject(map)
    }

    /**
     * timeZone is the location's offset in hours: it decides where the local day begins.
     */
    @JvmStatic
    fun adjustForecastDomStartTime(json: JsonObject, timeZone: Float): JsonObject {
        val weather = JsonUtil.getObject(json, "weather") ?: return json
        val intervals = JsonUtil.getObject(weather, "intervals") ?: return json
        val list = JsonUtil.findArray(intervals, "interval") ?: return json
        val first = JsonUtil.getString(list.firstOrNull(), "start") ?: return json
        val offsetMs = (timeZone * TimeUtil.HOUR).toLong()
        val firstDay = Math.floorDiv(TimeUtil.parseTime(first) + offsetMs, TimeUtil.DAY)
        val today = Math.floorDiv(TimeUtil.now() + offsetMs, TimeUtil.DAY)
        val shiftMs = (today - firstDay) * TimeUtil.DAY
        if (shiftMs == 0L) return json
        val moved = shiftTimes(intervals, shiftMs).toMutableMap()
        moved["interval"] = JsonArray(list.map { JsonObject(shiftTimes(it.jsonObject, shiftMs)) })
        val movedWeather = weather.toMutableMap()
        movedWeather["intervals"] = JsonObject(moved)
        val map = json.toMutableMap()
        map["weather"] = JsonObject(movedWeather)
        return JsonObject(map)
    }

    private fun shiftTimes(json: JsonObject, shiftMs: Long): Map<String, JsonElement> {
        val map = json.toMutableMap()
        for (key in arrayOf("start", "finish")) {
            val text = JsonUtil.getString(json, key) ?: continue
            JsonUtil.putString(map, key, TimeUtil.formatTime(TimeUtil.parseTime(text) + shiftMs))
        }
        return map
    }
}
