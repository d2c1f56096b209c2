/*
 * Wraps a single float entity, the water temperature, and reads, writes, copies and clears only
 * that entity, under the JSON key "temperature".
 */
package yo.core.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import obralio.FloatDataEntity
import rs.core.json.JsonUtil

/**
 * Water of the sea or lake nearby: its temperature.
 */
class WaterPart {
    @JvmField
    var temperature = FloatDataEntity()

    fun hasValue(): Boolean = temperature.isProvided()

    fun clear() = temperature.reset()

    fun readJson(json: JsonObject?) = temperature.readFrom(JsonUtil.getObject(json, "temperature"))

    /**
     * Returns null when the temperature gives no JSON object, so no empty water object is ever
     * written.
     */
    fun writeJson(): JsonObject? {
        val t = temperature.toJsonObject() ?: return null
        return JsonObject(mapOf<String, JsonElement>("temperature" to t))
    }

    fun assign(p: WaterPart) = temperature.copyFrom(p.temperature)

    override fun toString(): String = "temperature=$temperature"
}
