package yo.core.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import obralio.ObraLioEntity
import rs.core.json.JsonUtil
import yo.core.weather.PrecipitationTables

/**
 * What falls from the sky: type ("no", "rain", "snow", "hail", "snowAndRain"), intensity
 * ("light", "regular", "heavy", "unknown"), mode ("drizzle" or null) and the chance of it.
 */
class Precipitation : ObraLioEntity() {
    var type: String? = null
    var intensity: String? = null
    var mode: String? = null
    var probability = Float.NaN

    /**
     * The forecast amount in mm, NaN when not given.
     */
    var amount = Float.NaN

    fun isRain(): Boolean = type == "rain" || type == "snowAndRain"

    fun isSnow(): Boolean = type == "snow" || type == "snowAndRain"

    fun isHail(): Boolean = type == "hail"

    fun isSleet(): Boolean = type == "snowAndRain"

    fun isDrizzle(): Boolean = mode == "drizzle"

    fun isPrecipitating(): Boolean = type != null && type != "no"

    fun isFalling(): Boolean = isPrecipitating()

    fun isActive(): Boolean = isPrecipitating()

    /**
     * The strength of the fall as a number, the level PrecipitationTables gives the intensity
     * (light 0.07, regular 0.3, heavy 1); an intensity it does not list counts as unknown.
     */
    fun getIntensityValue(): Float {
        val params = PrecipitationTables.intensities[intensity] ?: PrecipitationTables.intensities["unknown"]
        return (params as PrecipitationTables.IntensityParams).level
    }

    override fun reset() {
        super.reset()
        type = null
        intensity = null
        mode = null
        probability = Float.NaN
        amount = Float.NaN
    }

    override fun isProvided(): Boolean = type != null

    override fun readFrom(json: JsonObject?) {
        super.readFrom(json)
        type = JsonUtil.getString(json, "type")
        intensity = JsonUtil.getString(json, "intensity")
        mode = JsonUtil.getString(json, "mode")
        probability = JsonUtil.getFloat(json, "probability")
        amount = JsonUtil.getFloat(json, "amount")
    }

    override fun writeTo(map: MutableMap<String, JsonElement>) {
        super.writeTo(map)
        JsonUtil.putString(map, "type", type)
        JsonUtil.putString(map, "intensity", intensity)
        JsonUtil.putString(map, "mode", mode)
        if (!probability.isNaN()) JsonUtil.putFloat(map, "probability", probability)
        if (!amount.isNaN()) JsonUtil.putFloat(map, "amount", amount)
    }

    fun assign(p: Precipitation) {
        copyFrom(p)
        type = p.type
        intensity = p.intensity
        mode = p.mode
        probability = p.probability
        amount = p.amount
    }
}
