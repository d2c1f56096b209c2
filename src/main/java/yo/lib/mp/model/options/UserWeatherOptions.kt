/*
 * Keeps the count of sent weather reports as a Long in a "userWeather" node; the setter hands old
 * and new value to invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import yo.core.options.OptionsNode

/**
 * How many weather reports the user has sent.
 */
object UserWeatherOptions : OptionsNode("userWeather") {
    var reportCount = 0L
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    override fun doReadJson(json: JsonObject?) {
        reportCount = JsonUtil.getLong(json, "reportCount", 0L)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // Zero is left out; doReadJson reads a missing key as 0, so it comes back the same.
        if (reportCount != 0L) JsonUtil.setLong(parent, "reportCount", reportCount)
    }
}
