/*
 * Holds the current conditions for one place: the measured parts (temperature, sky, wind, water,
 * humidity, pressure, visibility, UV index, update time) and the derived feels-like, dew point and
 * visibility values built from them. Data comes in through updateFromJson, copyFrom, clone or
 * direct field writes, and goes out through putInto and toString. updateFromJson, copyFrom, clear
 * and the error, expiry and source setters call markFresh, which arms flushChanges. The caller
 * then calls flushChanges once to recompute the derived parts and fire changeEvent. The scale
 * reaches the sky part only through setScale.
 */
package yo.core.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.RsError
import rs.core.json.JsonUtil
import rs.core.event.FunctionSignal
import rs.core.severe
import rs.core.util.StringUtil
import yo.core.weather.part.DewPointPart
import yo.core.weather.part.FeelsLikePart
import yo.core.weather.part.PressurePart
import yo.core.weather.part.VisibilityPart
import yo.core.weather.part.WaterPart
import yo.core.weather.part.WeatherLink
import yo.core.weather.part.WeatherPart
import yo.core.weather.part.WindPart
import obralio.FloatDataEntity
import obralio.IntDataEntity
import obralio.KeyedStringDataEntity
import obralio.TimeDataEntity

class CurrentWeather {
    @JvmField
    var providerId: String? = null

    @JvmField
    var link: WeatherLink? = null

    @JvmField
    var original = MomentWeatherOriginal()

    /**
     * Fired with null by flushChanges, only after invalidate has recomputed feels-like, visibility
     * and dew point, so listeners read up-to-date derived values.
     */
    @Suppress("MemberVisibilityCanPrivate")
    @JvmField
    val changeEvent = FunctionSignal<Unit?>()

    @JvmField
    var temperature = FloatDataEntity()

    @JvmField
    var sky = WeatherPart()

    @JvmField
    var wind = WindPart()

    @JvmField
    var water = WaterPart()

    @JvmField
    var humidity = FloatDataEntity()

    /**
     * Built from the temperature, humidity and wind objects declared above. Kotlin runs property
     * initializers in textual order, so those declarations must stay before this one.
     */
    @JvmField
    var feelsLike = FeelsLikePart(temperature, humidity, wind)

    @JvmField
    var pressure = PressurePart()

    @JvmField
    var visibility = VisibilityPart()

    @JvmField
    var uvIndex = IntDataEntity()

    @JvmField
    var updateTime = TimeDataEntity()

    @JvmField
    var hasWeather: Boolean = false

    private var stationId: String? = null

    /**
     * Changed only through setScale, which also forwards it to sky. It starts at 0, and clear sets
     * it back to 0.
     */
    private var scale: Float = 0.0f

    // false after a change until flushChanges() has run
    private var pending: Boolean = true

    private var source: String? = null

    /**
     * Takes the temperature and humidity objects at construction and is recomputed by invalidate.
     * Only clone replaces it, through the private setter.
     */
    var dewPoint: DewPointPart = DewPointPart(temperature, humidity)
        private set

    private var expired = false

    private var dirty: Boolean = false

    private var error: RsError? = null

    val isExpired: Boolean
        get() = expired

    fun getError(): RsError? = error

    fun getSource(): String? = source

    fun getStationId(): String? = stationId

    fun getScale(): Float = scale

    /**
     * Strictly above 25, so exactly 25 is not hot.
     */
    fun isHot(): Boolean {
        return temperature.get() > 25
    }

    /**
     * True when the water is above 20 or the air is above 25. For example, water at 21 with air at
     * 18 counts as warm.
     */
    val isWarm: Boolean
        get() {
            return water.temperature.get() > 20 || temperature.get() > 25
        }

    fun reserve() {
    }

    /**
     * Rain counts only when it is not drizzle. Otherwise the result is whether the wind part
     * reports a storm, so a storm with no rain also returns true.
     */
    fun hasPrecipitation(): Boolean {
        var sky = sky
        if (sky.precipitation.isRain() && !sky.precipitation.isDrizzle()) {
            return true
        }
        var wind = wind
        return wind.isStorm()
    }

    /**
     * Strong wind is not reported as windy while it is snowing.
     */
    val isWindy: Boolean
        get() {
            var sky = sky
            return !sky.precipitation.isSnow() && wind.isStrong()
        }

    /**
     * Without precipitation the result is 1.0. With precipitation under an overcast sky it is 0.6.
     * Under a sky that is not overcast, snow or hail give 1.0 and any other type (for example
     * rain) gives 0.8.
     */
    fun getWeatherFactor(): Float {
        var v = 1.0f
        val precipitation = sky.precipitation
        if (!precipitation.isPrecipitating()) {
            return v
        }
        val type = precipitation.type
        val cloudiness = sky.cloud
        if (cloudiness.isOvercast()) {
            v = 0.6f
        } else {
            if (type == "snow" || type == "hail") {
                v = 1.0f
            } else {
                v = 0.8f
            }
        }
        return v
    }

    val hasOriginal: Boolean
        get() {
            return original.condition != null
        }

    /**
     * Setting pending back to true makes a repeated flushChanges a no-op. The three derived parts
     * are then recomputed from the current inputs.
     */
    private fun invalidate() {
        pending = true
        feelsLike.update()
        visibility.update()
        dewPoint.update()
    }

    /**
     * Does nothing unless markFresh has run since the last flush. For example, updateFromJson
     * followed by flushChanges fires changeEvent once, and a second flushChanges fires nothing.
     */
    fun flushChanges() {
        if (pending) return
        invalidate()
        changeEvent.fire(null)
    }

    /**
     * Only the visibility detail is cleared here; the derived value is recomputed at the next
     * flushChanges. setScale(0) resets the sky scale unless the scale is already 0. providerId,
     * stationId, link, error and expired are left as they are.
     */
    fun clear() {
        markFresh()
        temperature.clear()
        feelsLike.clear()
        sky.clear()
        wind.clear()
        water.clear()
        humidity.clear()
        pressure.clear()
        visibility.detail.clear()
        uvIndex.clear()
        source = null
        updateTime.clear()
        hasWeather = false
        original.reset()
        setScale(0.0f)
    }

    /**
     * The new instance shares these same part objects, so a later change to one part shows in
     * both. Only original gets its own copy. The pending flag is copied, so the clone flushes
     * exactly when the source would.
     */
    fun clone(): Any {
        val result = CurrentWeather()
        result.temperature = temperature
        result.feelsLike = feelsLike
        result.sky = sky
        result.wind = wind
        result.water = water
        result.humidity = humidity
        result.pressure = pressure
        result.dewPoint = dewPoint

        result.visibility = visibility
        result.uvIndex = uvIndex
        result.source = source
        result.updateTime = updateTime
        result.error = error
        result.providerId = providerId
        result.stationId = stationId
        result.link = link
        result.hasWeather = hasWeather
        result.expired = expired
        result.dirty = dirty
        result.pending = pending
        result.original = original.clone() as MomentWeatherOriginal
        return result
    }

    /**
     * A null object clears everything. Otherwise each part reads its own sub-object, and the
     * provider and station ids come from their "id" fields. Any earlier error is dropped. A new
     * one is set only from an "error" object, which must carry an id or a NullPointerException is
     * thrown. A non-object "error" value makes jsonObject throw.
     */
    fun updateFromJson(json: JsonObject?) {
        markFresh()

        if (json == null) {
            clear()
            return
        }

        temperature.readJson(JsonUtil.getObject(json, "temperature"))
        // The feed's feels-like value is written through providedValue() rather than into
        // feelsLike directly.
        feelsLike.providedValue().readJson(JsonUtil.getObject(json, "feelsLike"))
        sky.readJson(JsonUtil.getObject(json, "sky"))
        wind.readJson(JsonUtil.getObject(json, "wind"))
        water.readJson(JsonUtil.getObject(json, "water"))
        humidity.readJson(JsonUtil.getObject(json, "humidity"))
        pressure.readJson(JsonUtil.getObject(json, "pressure"))

        visibility.detail.readJson(JsonUtil.getObject(json, "visibility"))
        uvIndex.readJson(JsonUtil.getObject(json, "ultraVioletIndex"))
        updateTime.readJson(JsonUtil.getObject(json, "updateTime"))

        val providerJson = JsonUtil.getObject(json, "provider")
        providerId = JsonUtil.getString(providerJson, "id")

        val stationIdJson = JsonUtil.getObject(json, "station")
        stationId = JsonUtil.getString(stationIdJson, "id")

        hasWeather = JsonUtil.isNotEmpty(json)

        val errorJson = json["error"]?.jsonObject
        val hasError = errorJson != null
        error = null
        if (hasError) {
            // weather is still present when there are other keys besides the error
            hasWeather = json.size > 1
            val errorObject = JsonUtil.getObject(json, "error")
            val id = JsonUtil.getString(errorObject, "id") ?: throw NullPointerException("id is null")
            error = RsError(id, JsonUtil.getString(errorObject, "message"))
        }
    }

    /**
     * Values are assigned into this instance's own parts, so unlike clone nothing is shared, and
     * the error becomes a new RsError. providerId, link, original and the expired flag are not
     * taken from other.
     */
    fun copyFrom(other: CurrentWeather) {
        markFresh()
        temperature.assign(other.temperature)
        feelsLike.assign(other.feelsLike)
        sky.assign(other.sky)
        wind.assign(other.wind)
        water.assign(other.water)
        humidity.assign(other.humidity)
        pressure.assign(other.pressure)

        // Visibility is rebuilt from the copied detail: cleared, detail assigned, then update
        // recomputes the derived value.
        visibility.clear()
        visibility.detail.assign(other.visibility.detail)
        visibility.update()
        uvIndex.assign(other.uvIndex)
        source = other.getSource()
        stationId = other.stationId
        updateTime.assign(other.updateTime)
        hasWeather = other.hasWeather
        setScale(other.scale)
        error = other.error?.let { RsError(it.id, it.message, it.details) }
    }

    /**
     * Stores its own RsError copy, so later changes to the argument do not reach this instance.
     */
    fun setError(error: RsError) {
        this.error = RsError(error.id, error.message, error.details)
        markFresh()
    }

    fun setExpired(expired: Boolean) {
        this.expired = expired
        markFresh()
    }

    /**
     * Lists only the parts that hold a value, one per line. A "no weather" line comes first when
     * hasWeather is false, and the text ends with a blank line.
     */
    override fun toString(): String {
        @Suppress("SpellCheckingInspection")
        var out = StringBuilder()
        if (!hasWeather) {
            out.append("no weather")
            out.append("\n")
        }
        if (temperature.hasValue()) {
            // A NaN temperature is logged through severe but still printed. Math.round of a NaN
            // float yields 0.
            if (temperature.get().isNaN()) {
                severe("nan")
            }
            out.append("temperature: " + Math.round(temperature.get()))
            out.append("\n")
        }
        if (feelsLike.hasValue()) {
            out.append("feels like: " + Math.round(feelsLike.get()))
            out.append("\n")
        }
        if (sky.hasValue()) {
            out.append("sky:\n" + StringUtil.indent("" + sky))
            out.append("\n")
        }
        if (wind.hasValue()) {
            out.append("wind:\n" + StringUtil.indent("" + wind))
            out.append("\n")
        }
        if (water.hasValue()) {
            out.append("water: " + water)
            out.append("\n")
        }
        if (humidity.hasValue()) {
            out.append("humidity: " + humidity)
            out.append("\n")
        }
        if (pressure.hasValue()) {
            out.append("pressure: " + pressure)
            out.append("\n")
        }

        if (dewPoint.hasValue()) {
            out.append("dew point: " + dewPoint)
            out.append("\n")
        }

        val vd = visibility.detail
        if (vd.hasValue()) {
            out.append("visibility: " + vd)
            out.append("\n")
        }
        if (uvIndex.hasValue()) {
            out.append("uv:" + uvIndex)
            out.append("\n")
        }

        if (error != null) {
            out.append("error: " + error)
            out.append("\n")
        }

        if (source != null) {
            out.append("source: " + source)
            out.append("\n")
        }

        if (updateTime.hasValue()) {
            out.append("update time:" + updateTime)
            out.append("\n")
        }

        out.append("\n")
        return out.toString()
    }

    fun setSource(source: String?) {
        this.source = source
        markFresh()
    }

    /**
     * Skips the sky update when the value is unchanged. It does not call markFresh, so a scale
     * change by itself fires no changeEvent.
     */
    fun setScale(value: Float) {
        if (scale == value) return
        scale = value
        sky.setScale(scale)
    }

    fun markFresh() {
        pending = false
    }

    /**
     * Writes under the same keys that updateFromJson reads, except that feels-like and error are
     * not written. Source and scale are not written either, and link is added only when set.
     */
    fun putInto(out: MutableMap<String, JsonElement>) {
        if (link != null) out.put("link", link!!.toJson())
        JsonUtil.putValue(out, "sky", sky.writeJson())
        JsonUtil.putValue(out, "temperature", temperature.writeJson())
        JsonUtil.putValue(out, "wind", wind.writeJson())
        JsonUtil.putValue(out, "water", water.writeJson())
        JsonUtil.putValue(out, "humidity", humidity.writeJson())
        JsonUtil.putValue(out, "pressure", pressure.writeJson())
        JsonUtil.putValue(out, "visibility", visibility.detail.writeJson())
        JsonUtil.putValue(out, "ultraVioletIndex", uvIndex.writeJson())
        JsonUtil.putValue(out, "updateTime", updateTime.writeJson())
        JsonUtil.putValue(out, "provider", KeyedStringDataEntity(providerId, "id").writeJson())
        JsonUtil.putValue(out, "station", KeyedStringDataEntity(stationId, "id").writeJson())
    }

    /**
     * Runs after all the property initializers above, so the sky linked into visibility is this
     * instance's own.
     */
    init {
        visibility.setSky(sky)
    }
}
