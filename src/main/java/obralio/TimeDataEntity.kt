/*
 * Holds a time that is read from text and keeps both the parsed time and the raw text. readFrom
 * takes the text under "value" and parses it with TimeUtil. writeTo echoes the raw text back, so a
 * round trip keeps the input's form, while toString formats the parsed time instead.
 */
package obralio

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import rs.core.time.TimeUtil

class TimeDataEntity:ObraLioEntity() {
    var time: Long = 0
    private var valueText: String?=null

    override fun reset() {
        super.reset()
        time = 0
        valueText = null
    }

    override fun writeTo(map: MutableMap<String, JsonElement>) {
        super.writeTo(map)
        // Writes the text last read, not a value formatted from time. reset clears that text
        // and copyFrom copies it.
        JsonUtil.putString(map, "value", valueText)
    }

    override fun readFrom(json: JsonObject?) {
        super.readFrom(json)
        val text = JsonUtil.getString(json, "value")
        valueText = text
        // Absent text leaves time at 0, the same as after reset.
        time = if (text != null) TimeUtil.parseTime(text) else 0
    }

    fun assign(p: TimeDataEntity) = copyFrom(p)

    fun copyFrom(p:TimeDataEntity) {
        this.time = p.time
        this.valueText = p.valueText
        super.error = p.error
        super.source = p.source
    }

    override fun toString(): String {
        return "" + TimeUtil.formatTime(time)
    }
}
