package yo.core.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import obralio.ObraLioEntity
import obralio.StringDataEntity
import rs.core.json.JsonUtil

/**
 * The sky: clouds ("clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"), precipitation,
 * mist, thunder and a text summary.
 */
class WeatherPart {
    /**
     * A cloud cover value.
     */
    class Clouds : StringDataEntity() {
        fun isOvercast(): Boolean = value == "overcast"
    }

    class Mist : StringDataEntity() {
        val type: String?
            get() = value
    }

    class Thunder : ObraLioEntity() {
        var value = false

        val isActive: Boolean
            get() = value

        override fun reset() {
            super.reset()
            value = false
        }

        override fun readFrom(json: JsonObject?) {
            super.readFrom(json)
            value = JsonUtil.getString(json, "value") == "true"
        }

        override fun writeTo(map: MutableMap<String, JsonElement>) {
            super.writeTo(map)
            if (isProvided()) JsonUtil.putString(map, "value", value.toString())
        }

        fun assign(p: Thunder) {
            copyFrom(p)
            value = p.value
        }
    }

    var clouds = Clouds()
    var precipitation = Precipitation()
    var mist = Mist()
    var thunder = Thunder()
    var summary = StringDataEntity()
    var weatherFactor = 1f
    private var scale = 1f

    val cloud: Clouds
        get() = clouds

    /**
     * The sky's condition is its cloud cover.
     */
    val condition: Clouds
        get() = clouds

    fun setScale(value: Float) {
        scale = value
    }

    fun hasValue(): Boolean = clouds.isProvided() || precipitation.isProvided() || thunder.isProvided()

    fun reset() = clear()

    fun clear() {
        clouds.reset()
        precipitation.reset()
        mist.reset()
        thunder.reset()
        summary.reset()
    }

    fun readJson(json: JsonObject?) {
        clouds.readFrom(JsonUtil.getObject(json, "clouds"))
        precipitation.readFrom(JsonUtil.getObject(json, "precipitation"))
        mist.readFrom(JsonUtil.getObject(json, "mist"))
        thunder.readFrom(JsonUtil.getObject(json, "thunder"))
        summary.readFrom(JsonUtil.getObject(json, "description"))
    }

    fun writeJson(): JsonObject? {
        val map = LinkedHashMap<String, JsonElement>()
        clouds.toJsonObject()?.let { map["clouds"] = it }
        precipitation.toJsonObject()?.let { map["precipitation"] = it }
        mist.toJsonObject()?.let { map["mist"] = it }
        thunder.toJsonObject()?.let { map["thunder"] = it }
        summary.toJsonObject()?.let { map["description"] = it }
        return if (map.isEmpty()) null else JsonObject(map)
    }

    fun assign(p: WeatherPart) {
        clouds.copyFrom(p.clouds)
        precipitation.assign(p.precipitation)
        mist.copyFrom(p.mist)
        thunder.assign(p.thunder)
        summary.copyFrom(p.summary)
        weatherFactor = p.weatherFactor
    }

    override fun toString(): String = "clouds=$clouds, precipitation=${precipitation.type}/${precipitation.intensity}, thunder=$thunder"
}
