/*
 * Holds one current-weather observation: a CurrentWeather record plus an observation time, a
 * weather id and an expiration age, all serializable to and from JSON. applyWeatherId fills the
 * sky section from a fixed id such as "rain" and stamps the observation with the current time, and
 * the companion's matches checks a record against the same ids. markDirty sets the dirty flag and
 * fires updateEvent. load, copyFrom, applyWeatherId and setExpirationAgeMs change state without
 * firing it, so callers must call markDirty themselves when listeners should hear of the change.
 * Most mutating methods first call start() on the thread host captured at construction.
 */
package yo.core.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.App
import rs.core.event.FunctionSignal
import rs.core.json.JsonUtil
import rs.core.locale.LocalizedStrings
import rs.core.thread.ThreadHost
import rs.core.time.TimeUtil

class CurrentWeather2 {
    var weatherId: String? = null
    /**
     * Observation time in milliseconds; reset sets it to 0, and isExpired relies on TimeUtil.isNaN
     * to decide whether it counts as unset.
     */
    var gmtObserved: Long = 0
    private var dirty = false
    val updateEvent = FunctionSignal<CurrentWeather2>()
    val weather: CurrentWeather
    /**
     * Default age of 15 * 60 * 1000 = 900000 ms (15 minutes); reset and load fall back to the same
     * value.
     */
    private var expirationAgeMs = 15 * 60 * 1000L
    private val clock: ThreadHost

    /**
     * Writes the same keys that load reads back: the weather as a nested object, gmtObserved as a
     * formatted GMT string, weatherId and expirationAgeMs.
     */
    private fun writeJson(map: MutableMap<String, JsonElement>) {
        val temp = LinkedHashMap<String, JsonElement>()
        weather.putInto(temp)
        map["weather"] = JsonObject(temp)
        JsonUtil.setString(map, "gmtObserved", TimeUtil.formatGmt(this.gmtObserved))
        JsonUtil.setString(map, "weatherId", weatherId)
        JsonUtil.setLong(map, "expirationAgeMs", expirationAgeMs)
    }

    fun markDirty() {
        dirty = true
        updateEvent.fire(this)
    }

    /**
     * Clears the time, the age and the weather record but keeps weatherId, then notifies listeners
     * through markDirty.
     */
    fun reset() {
        clock.start()
        gmtObserved = 0
        expirationAgeMs = 15 * 60 * 1000
        weather.clear()
        markDirty()
    }

    /**
     * Compares now against observation time plus age; observed at T with the default age, it is
     * still fresh at T+900000 and expired at T+900001.
     */
    val isExpired: Boolean
        get() {
            clock.start()
            if (TimeUtil.isNaN(this.gmtObserved)) {
                return true
            }
            return TimeUtil.now() > this.gmtObserved + expirationAgeMs
        }

    fun getDirty(): Boolean {
        return dirty
    }

    /**
     * A missing expirationAgeMs falls back to 15 minutes; nothing is marked dirty and no event
     * fires.
     */
    fun load(json: JsonObject) {
        weather.updateFromJson(json["weather"]?.jsonObject)
        gmtObserved = TimeUtil.parseGmt(JsonUtil.getString(json, "gmtObserved"))
        expirationAgeMs = JsonUtil.getLong(json, "expirationAgeMs", 15 * 60 * 1000)
        weatherId = JsonUtil.getString(json, "weatherId")
    }

    /**
     * The sky is reset first, so an unrecognized id leaves it blank except for summary and
     * weatherFactor. Cloud ids clear thunder and set precipitation to "no". Precipitation ids
     * force overcast clouds; for example, "thunderstorm" yields overcast, rain and thunder on.
     */
    fun applyWeatherId(id: String) {
        weatherId = id
        clock.start()
        val part = weather.sky
        part.reset()
        when (id) {
            "clear", "partlyCloudy", "overcast" -> {
                part.thunder.value = false
                val p = part.precipitation
                p.reset()
                p.type = "no"
                p.intensity = null
            }
        }
        when (id) {
            "clear" -> part.clouds.value = "clear"
            "partlyCloudy" -> part.clouds.value = "partlyCloudy"
            "overcast" -> part.clouds.value = "overcast"
        }
        when (id) {
            "thunderstorm", "snowAndRain", "rain", "snow" -> part.clouds.value = "overcast"
        }
        when (id) {
            "thunderstorm" -> {
                val p = part.precipitation
                p.reset()
                p.type = "rain"
                p.intensity = null
                part.thunder.value = true
            }
            "snowAndRain" -> {
                val p = part.precipitation
                p.reset()
                p.type = "snowAndRain"
                p.intensity = null
            }
            "rain" -> {
                val p = part.precipitation
                p.reset()
                p.type = "rain"
                p.intensity = null
            }
            "snow" -> {
                val p = part.precipitation
                p.reset()
                p.type = "snow"
                p.intensity = null
            }
        }
        // Summary is null when WeatherTitles has no title for the id; weatherFactor is computed
        // after the sky is filled, so it reflects the new values.
        part.summary.value = getLocalizedName(id)
        part.weatherFactor = weather.getWeatherFactor()
        // Stamping now restarts the expiration clock from this call.
        gmtObserved = TimeUtil.now()
    }

    companion object {
        fun getLocalizedName(id: String): String? {
            val title = WeatherTitles.getTitles()[id] as String?
            if (title != null) {
                return LocalizedStrings.translate(title)
            }
            return null
        }

        /**
         * Each id checks exactly one sky field, so a thunderstorm matches on the thunder flag
         * alone and any other id gives false.
         */
        fun matches(id: String, weather: CurrentWeather): Boolean {
            val part = weather.sky
            return when(id) {
                "thunderstorm" -> part.thunder.value
                "snowAndRain" -> part.precipitation.type == "snowAndRain"
                "rain" -> part.precipitation.type == "rain"
                "snow" -> part.precipitation.type == "snow"
                "clear" -> part.clouds.value == "clear"
                "partlyCloudy" -> part.clouds.value == "partlyCloudy"
                "overcast" -> part.clouds.value == "overcast"
                else -> false
            }
        }
    }

    /**
     * Copies time, age and weather record but not weatherId or the dirty flag, and fires no event.
     */
    fun copyFrom(userWeather: CurrentWeather2) {
        clock.start()
        gmtObserved = userWeather.gmtObserved
        expirationAgeMs = userWeather.expirationAgeMs
        weather.copyFrom(userWeather.weather)
    }

    fun setExpirationAgeMs(value: Long) {
        if (expirationAgeMs == value) return
        expirationAgeMs = value
    }

    fun setDirty(value: Boolean) {
        dirty = value
    }

    val json: JsonObject
        get() {
            val temp = LinkedHashMap<String, JsonElement>()
            writeJson(temp)
            return JsonObject(temp)
        }

    /**
     * Binds to the thread host of the creating thread, falling back to the main host when that
     * thread has none.
     */
    init {
        clock = App.findCurrentThreadHost() ?: App.mainThreadHost()
        weather = CurrentWeather()
        weather.clear()
    }
}
