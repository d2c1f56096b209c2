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

        /**
         * A sheet over half the sky or more (mostly cloudy, overcast): no weather for balloons.
         */
        fun isBad(): Boolean = coverageOf(value) >= 0.5f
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

    /**
     * The clouds the sky is turning into while a moment lies between two forecast intervals;
     * not provided outside such a change. [getCoverage] moves toward it by the scale.
     */
    var cloudsArea = Clouds()
    var precipitation = Precipitation()
    var mist = Mist()
    var thunder = Thunder()
    var summary = StringDataEntity()
    var weatherFactor = 1f
    private var scale = 1f

    /**
     * Freezing fog or precipitation: the summary carries the "Freezing" descriptor that
     * WeatherTextFormatter translates.
     */
    val isFreezing: Boolean
        get() = summary.value?.contains("Freezing") == true

    /**
     * How far the light is dimmed toward gray by the weather: 0 under a sky that gives full light,
     * 0.4 under overcast with precipitation (the complement of [weatherFactor]).
     */
    val darkeningLevel: Float
        get() = 1f - weatherFactor

    /**
     * The share of the sky under the overcast sheet, 0..1: [clouds]' share, moved toward
     * [cloudsArea]'s by the scale while the clouds change.
     */
    fun getCoverage(): Float {
        val from = coverageOf(clouds.value)
        if (!cloudsArea.isProvided()) return from
        return from + (coverageOf(cloudsArea.value) - from) * scale
    }

    val cloud: Clouds
        get() = clouds

    /**
     * The cloud cover as a step from 1 (clear) to 5 (overcast); 0 when none is given.
     */
    val level: Int
        get() = CLOUD_LEVELS.indexOf(clouds.value) + 1

    /**
     * The sky's condition is its cloud cover.
     */
    val condition: Clouds
        get() = clouds

    fun setScale(value: Float) {
        scale = value
    }

    /** Mist of any type is given (the "mist" icon's rule). */
    fun isFog(): Boolean = mist.type != null

    fun hasValue(): Boolean = clouds.isProvided() || precipitation.isProvided() || thunder.isProvided()

    fun reset() = clear()

    fun clear() {
        clouds.reset()
        cloudsArea.reset()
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
        cloudsArea.copyFrom(p.cloudsArea)
        precipitation.assign(p.precipitation)
        mist.copyFrom(p.mist)
        thunder.assign(p.thunder)
        summary.copyFrom(p.summary)
        weatherFactor = p.weatherFactor
    }

    companion object {
        private val CLOUD_LEVELS = listOf("clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast")

        /**
         * Overcast covers the whole sky and mostly cloudy half of it; lighter clouds leave the
         * sheet away (cumulus clouds draw them).
         */
        private fun coverageOf(clouds: String?): Float = when (clouds) {
            "overcast" -> 1f
            "mostlyCloudy" -> 0.5f
            else -> 0f
        }
    }

    override fun toString(): String = "clouds=$clouds, precipitation=${precipitation.type}/${precipitation.intensity}, thunder=$thunder"
}
