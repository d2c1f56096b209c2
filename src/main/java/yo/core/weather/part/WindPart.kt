/*
 * Holds wind speed, gusts and direction as float entities, reads and writes them under the JSON
 * keys "speed", "gusts" and "direction", and rates the speed against two fixed thresholds.
 */
package yo.core.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import obralio.FloatDataEntity
import rs.core.json.JsonUtil

/**
 * Wind: speed and gusts in m/s, direction in degrees.
 */
class WindPart {
    var speed = FloatDataEntity()
    var gust = FloatDataEntity()
    var direction = FloatDataEntity()

    /**
     * Both tests use >=, so a speed of 20 m/s or more counts as strong and as a storm; 10 up to 20
     * counts only as strong.
     */
    fun isStrong(): Boolean = speed.value >= STRONG_SPEED

    fun isStorm(): Boolean = speed.value >= STORM_SPEED

    /**
     * Only speed decides whether wind data is present; gusts or direction on their own don't
     * count.
     */
    fun hasValue(): Boolean = speed.isProvided()

    fun clear() {
        speed.reset()
        gust.reset()
        direction.reset()
    }

    fun readJson(json: JsonObject?) {
        speed.readFrom(JsonUtil.getObject(json, "speed"))
        gust.readFrom(JsonUtil.getObject(json, "gusts"))
        direction.readFrom(JsonUtil.getObject(json, "direction"))
    }

    /**
     * Leaves out each entity whose toJsonObject is null and returns null when all three are left
     * out, so an empty wind object is never written.
     */
    fun writeJson(): JsonObject? {
        val map = LinkedHashMap<String, JsonElement>()
        speed.toJsonObject()?.let { map["speed"] = it }
        gust.toJsonObject()?.let { map["gusts"] = it }
        direction.toJsonObject()?.let { map["direction"] = it }
        return if (map.isEmpty()) null else JsonObject(map)
    }

    fun assign(p: WindPart) {
        speed.copyFrom(p.speed)
        gust.copyFrom(p.gust)
        direction.copyFrom(p.direction)
    }

    override fun toString(): String = "speed=$speed, gust=$gust, direction=$direction"

    companion object {
        const val STRONG_SPEED = 10f
        const val STORM_SPEED = 20f
    }
}
