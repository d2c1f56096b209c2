/*
 * Turns a CurrentWeather snapshot into localized display strings for condition, temperatures,
 * wind, humidity, pressure, visibility, precipitation and observation age. Most describers first
 * check hasWeather, and some also check isExpired or a per-value error, returning "?" or an empty
 * string before any formatting. Values are formatted through UnitSystems in the current unit
 * system, and labels come from LocalizedStrings. A NaN value that has no error is reported to
 * CrashReporter with the weather attached and shown as "?". Time helpers count whole seconds since
 * a timestamp, and compassDirection maps an angle onto eight or sixteen direction names.
 */
package yo.core.weather

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt
import rs.core.locale.LocalizedStrings
import rs.core.severe
import rs.core.service.CrashReporter
import rs.core.time.TimeText
import rs.core.time.TimeUtil
import rs.core.unit.UnitLabels
import rs.core.unit.UnitSystems
import obralio.FloatDataEntity

object WeatherText {
    @JvmStatic
    fun compareIntensity(
        a: String?,
        b: String?
    ): Int {
        // Null and unknown names rank 0, so compareIntensity("light", "heavy") gives 1 - 3 = -2; a
        // negative result means a is weaker.
        val ia = intensityRank(a)
        val ib = intensityRank(b)
        return ia - ib
    }

    @JvmStatic
    private fun intensityRank(s: String?): Int = when (s) {
        "light" -> 1
        "regular" -> 2
        "heavy" -> 3
        else -> 0
    }

    /**
     * Metric systems give the temperature in Celsius.
     */
    private fun isMetric(): Boolean = UnitSystems.currentSystem.unitFor("temperature") == "c"

    @JvmStatic
    fun describeWeather(weather: CurrentWeather): String {
        val condition = weather.sky.condition
        // An error on the condition or no weather gives the translated label followed by " ?".
        if (condition.error != null || !weather.hasWeather) {
            return LocalizedStrings.translate("Description") + " ?"
        }
        // A null value is reported through severe, and error on the next line throws if execution
        // gets there, so a null never comes back as text.
        if (condition.value == null) {
            severe("param.value is null")
        }
        val s = condition.value ?: error("param.value is null")
        // Only a provided value is looked up for a translation; a missing translation falls back
        // to the raw value.
        if (condition.isProvided()) {
            val localized = WeatherTextFormatter.translate(s)
            if (localized != null) return localized
        }
        return s
    }

    @JvmStatic
    fun describeDewPoint(weather: CurrentWeather): String {
        val dewPoint = weather.dewPoint
        var text = LocalizedStrings.translate("Dew point")
        // Unlike feels-like, dew point also turns into "?" once the weather is expired.
        if (dewPoint.hasValue() && weather.hasWeather && !weather.isExpired) {
            val s = UnitSystems.formatAspect("temperature", dewPoint.get(), false)
            text += " $s°"
        } else {
            text += " ?"
        }
        return text
    }

    @JvmStatic
    fun describeFeelsLike(weather: CurrentWeather): String {
        var text = LocalizedStrings.translate("Feels like") + " "
        val feelsLike = weather.feelsLike
        if (!feelsLike.hasValue() || !weather.hasWeather) {
            text += "?"
        } else {
            // Under a metric system nothing is appended after the formatted value; otherwise a
            // degree sign is.
            val unit = if (isMetric()) "" else "°"
            text += UnitSystems.formatAspect("temperature", feelsLike.get(), false) + unit
        }
        return text
    }

    @JvmStatic
    fun describeForecastSource(providerId: String): String {
        // Only the four listed ids get a text; any other id returns an empty string.
        var result = ""
        if (providerId == "yrno") {
            result = LocalizedStrings.formatString("Forecast from {0}", "MET Norway")
        }
        if (providerId == "nws") {
            result = LocalizedStrings.formatString("Forecast from {0}", "NWS")
        }
        if (providerId == "owm") {
            result = LocalizedStrings.formatString("Forecast from {0}", "OWM")
        }
        if (providerId == "foreca") {
            result = LocalizedStrings.formatString("Forecast from {0}", "Foreca")
        }
        return result
    }

    @JvmStatic
    fun describeHumidity(weather: CurrentWeather): String {
        var text = LocalizedStrings.translate("Humidity") + " "
        val humidity = weather.humidity
        if (humidity.error != null || !weather.hasWeather) {
            text += "?"
        } else if (humidity.value.isNaN()) {
            CrashReporter.setString("weather", weather.toString())
            CrashReporter.recordException(IllegalStateException("Humidity is null"))
            text += "?"
        } else {
            // The value is a fraction scaled to percent: 0.856 becomes 85.6, rounds to 86 and
            // shows as "86%".
            val v = (humidity.value * 100).roundToInt().toString()
            text += "$v%"
        }
        return text
    }

    @JvmStatic
    fun describePressure(weather: CurrentWeather): String {
        val pressure = weather.pressure
        var value = pressure.value
        // A NaN value is reported with the weather and the pressure entity attached, and returns a
        // bare "?" with no label.
        if (value.isNaN()) {
            CrashReporter.setString("weather", weather.toString())
            CrashReporter.setString("wind", pressure.toString())
            CrashReporter.recordException(IllegalStateException("pressure.value is NaN, but no error"))
            return "?"
        }
        if (UnitSystems.currentSystem.id == "sea") {
            value = pressure.value
            if (value.isNaN()) return "?"
        }
        return UnitSystems.formatAspect("pressure", value, true)
    }

    @JvmStatic
    fun describeWindDirection(weather: CurrentWeather): String {
        val wind = weather.wind
        // Returns empty both for unusable wind and for an unset direction;
        // describeWindDirectionOrVariable shows "Variable" for the latter.
        if (!weather.hasWeather || weather.isExpired || !wind.hasValue()) return ""
        val direction = wind.direction
        if (direction.isUnset()) return ""
        val arrow = compassDirection(direction.value, true, false)
        return arrow
    }

    @JvmStatic
    fun formatTemperature(
        value: Float,
        wholeDegree: Boolean,
        shortUnit: Boolean
    ): String {
        // The degree sign is dropped only when a metric system is active and shortUnit is false.
        // wholeDegree replaces it with the label of the system's temperature unit, and throws if
        // that unit is missing.
        var unit = if (!shortUnit && isMetric()) "" else "°"
        if (wholeDegree) {
            val nativeUnit = checkNotNull(UnitSystems.currentSystem.unitFor("temperature"))
            unit = UnitLabels.labelFor(nativeUnit)
        }
        return UnitSystems.formatAspect("temperature", value, false) + unit
    }

    @JvmStatic
    fun formatTemperatureValue(
        weather: CurrentWeather,
        tem: FloatDataEntity,
        wholeDegree: Boolean,
        shortUnit: Boolean
    ): String {
        // No weather, expired data or an error on the given value gives "?".
        if (!weather.hasWeather || weather.isExpired || tem.error != null) return "?"
        return formatTemperature(tem.value, wholeDegree, shortUnit)
    }

    @JvmStatic
    fun describeTemperature(
        weather: CurrentWeather,
        wholeDegree: Boolean,
        shortUnit: Boolean = false
    ): String = formatTemperatureValue(weather, weather.temperature, wholeDegree, shortUnit)

    @JvmStatic
    fun describeObservationTime(weather: CurrentWeather, forecastCode: Boolean): String {
        val observationType = describeObservationType(weather, forecastCode)
        val then = weather.updateTime.time
        val elapsed = formatElapsed(then)
        // A recent time joins with a colon, as in "Updated: Just now"; an older one puts a space
        // between the type and the elapsed text.
        if (isRecent(then)) {
            return "$observationType: $elapsed"
        }
        return "$observationType $elapsed"
    }

    @JvmStatic
    fun describeObservationType(weather: CurrentWeather, forecastCode: Boolean): String {
        val source = weather.getSource()
        if (source == "current") {
            val observed = LocalizedStrings.translate("Observed")
            // A reading with a station id and no hasOriginal counts as observed; other current
            // data reads "Updated".
            return if (weather.getStationId() != null && !weather.hasOriginal) {
                observed
            } else {
                LocalizedStrings.translate("Updated")
            }
        }
        // Nowcasting reads "Updated" whether or not forecastCode is set, because the final
        // fallback gives the same text.
        if (source == "nowcasting" && forecastCode) {
            return LocalizedStrings.translate("Updated")
        }
        if (source == "forecast") {
            return LocalizedStrings.translate("Forecast issued")
        }
        return LocalizedStrings.translate("Updated")
    }

    @JvmStatic
    fun formatElapsed(then: Long): String {
        val t = secondsSince(then)
        // An undefined time gives "?".
        if (TimeUtil.isUndefined(then) || t == -1L) {
            return "?"
        }
        // The elapsed text is replaced by "Just now" for anything at most 60 seconds old.
        val s = TimeText.formatElapsed(t.toFloat())
        val recent = isRecent(then)
        if (recent) {
            return LocalizedStrings.translate("Just now")
        } else {
            return s
        }
    }

    @JvmStatic
    fun describeVisibility(weather: CurrentWeather): String {
        val visibility = weather.visibility
        var description = LocalizedStrings.translate("Visibility")
        if (visibility.detail.error != null || !weather.hasWeather) {
            description += " ?"
            return description
        }
        var s: String
        if (visibility.isUnlimited) {
            s = LocalizedStrings.translate("Unlimited")
        } else {
            val distance = visibility.distance
            var unit = UnitSystems.currentSystem.unitFor("distance")
            // Distances under 2000 switch to a smaller unit, mile to foot and km to m. Other units
            // are kept.
            if (distance < 2000f) {
                if (unit == "mile") {
                    unit = "foot"
                } else if (unit == "km") {
                    unit = "m"
                }
            }
            s = UnitSystems.formatAspectValue("distance", distance, true, unit)
        }
        return "$description $s"
    }

    @JvmStatic
    fun compassDirection(
        windAngle: Float,
        abbrev: Boolean,
        doubleSign: Boolean
    ): String {
        // A NaN angle gives an empty string.
        if (windAngle.isNaN()) return ""
        // Throws IllegalStateException when no current locale is set.
        val locale = checkNotNull(LocalizedStrings.getCurrentLocaleValue())
        val lang = LocalizedStrings.toLanguageCode(locale)
        var north = LocalizedStrings.translate("North")
        // An abbreviation takes the first character of the translated name. Polish, Ukrainian and
        // Hungarian have fixed overrides for some directions.
        if (abbrev) {
            north = north.substring(0, 1)
            if (lang == "pl") north = "N"
            if (lang == "uk") north = "Пн"
        }
        var south = LocalizedStrings.translate("South")
        if (abbrev) {
            south = south.substring(0, 1)
            if (lang == "pl") south = "S"
            if (lang == "uk") south = "Пд"
        }
        var west = LocalizedStrings.translate("West")
        if (abbrev) {
            west = west.substring(0, 1)
            if (lang == "pl") west = "W"
            if (lang == "hu") west = "NY"
        }
        var east = LocalizedStrings.translate("East")
        if (abbrev) {
            if (lang == "pl") east = "E"
            east = east.substring(0, 1)
        }
        // Abbreviated names join without a dash, as in "NE"; full names join with one.
        val dash = if (abbrev) "" else "-"

        // 16 compass sectors of 22.5° each, the first one centred on north
        val step = 22.5f
        // With 22.5° sectors, north spans below 11.25 and above 348.75.
        val outerLimit = 360 - step / 2

        if (windAngle < step / 2 || windAngle > outerLimit) {
            return north
        }

        // Each check tests the upper bound of a sector, in order. For example, 30° with doubleSign
        // falls under 33.75 and gives north-north-east, while without doubleSign it falls under
        // 56.25 and gives north-east.
        if (doubleSign && windAngle < step * 1.5) {
            return north + dash + north + dash + east
        }
        if (windAngle < step * 2.5) {
            return north + dash + east
        }
        if (doubleSign && windAngle < step * 3.5) {
            return east + dash + north + dash + east
        }
        if (windAngle < step * 4.5) {
            return east
        }
        if (doubleSign && windAngle < step * 5.5) {
            return east + dash + south + dash + east
        }
        if (windAngle < step * 6.5) {
            return south + dash + east
        }
        if (doubleSign && windAngle < step * 7.5) {
            return south + dash + south + dash + east
        }
        if (windAngle < step * 8.5) {
            return south
        }
        if (doubleSign && windAngle < step * 9.5) {
            return south + dash + south + dash + west
        }
        if (windAngle < step * 10.5) {
            return south + dash + west
        }
        if (doubleSign && windAngle < step * 11.5) {
            return west + dash + south + dash + west
        }
        if (windAngle < step * 12.5) {
            return west
        }
        if (doubleSign && windAngle < step * 13.5) {
            return west + dash + north + dash + west
        }
        if (windAngle < step * 14.5) {
            return north + dash + west
        }
        if (doubleSign && windAngle < step * 15.5) {
            return north + dash + north + dash + west
        }
        if (windAngle < step * 16.5) {
            return north
        }

        severe("WindArrow, text not found for direction")
        return ""
    }

    @JvmStatic
    fun describeWindDirectionOrVariable(weather: CurrentWeather): String {
        val wind = weather.wind
        if (!weather.hasWeather || weather.isExpired || !wind.hasValue()) return ""
        val direction = wind.direction
        if (direction.isUnset()) {
            // An unset direction reads "Variable" rather than empty.
            return LocalizedStrings.translate("Variable")
        }
        val arrow = compassDirection(direction.value, true, false)
        return arrow
    }

    @JvmStatic
    fun describeWind(weather: CurrentWeather): String {
        val wind = weather.wind
        val windSpeed = wind.speed.value
        if (!weather.hasWeather || weather.isExpired || !wind.hasValue()) return "?"
        val ws = wind.speed
        if (ws.error != null) return "?"
        if (ws.value.isNaN()) {
            CrashReporter.setString("weather", weather.toString())
            CrashReporter.setString("wind", wind.toString())
            CrashReporter.recordException(IllegalStateException("wind.speed.value is NaN, but no error"))
            return "?"
        }
        // Exactly zero speed reads "Calm" with no unit.
        if (ws.value == 0f) {
            return LocalizedStrings.translate("Calm")
        }
        var result = UnitSystems.formatAspect("wind_speed", abs(windSpeed), false)
        val gust = wind.gust.value
        // A gust is appended only if it differs from the speed by more than 0.01 and still formats
        // to a different string. For example, speed 5 with gust 9 shows both values joined by "-",
        // then the unit label.
        val gustDiffers = !gust.isNaN() && abs(abs(windSpeed) - abs(gust)) > 0.01
        if (gustDiffers) {
            val windGust = UnitSystems.formatAspect("wind_speed", abs(gust), false)
            if (windGust != result) {
                result += "-" + windGust
            }
        }
        val unit = UnitLabels.labelFor(checkNotNull(UnitSystems.currentSystem.unitFor("wind_speed")))
        return result + " " + unit
    }

    @JvmStatic
    fun secondsSince(then: Long): Long {
        // A future timestamp clamps to 0; 1500 ms ago floors to 1 second.
        val millis = TimeUtil.now() - then
        val seconds = floor(millis / 1000f).toLong()
        return if (seconds < 0) 0L else seconds
    }

    @JvmStatic
    fun ageOfObservation(weather: CurrentWeather): Long {
        val time = weather.updateTime.time
        // A zero update time counts as none and is returned as -1.
        if (time == 0L) return -1L
        return secondsSince(time)
    }

    @JvmStatic
    fun isRecent(then: Long): Boolean {
        val seconds = secondsSince(then)
        // Sixty seconds or less counts as recent, and so do future times, because they clamp to 0.
        return seconds <= 60
    }

    @JvmStatic
    fun getPressureValue(weather: CurrentWeather): Float {
        val pressure = weather.pressure

        if (UnitSystems.currentSystem.id == "sea") {
            return pressure.value
        }
        return pressure.value
    }

    @JvmStatic
    fun precipitationIntensity(rateNumber: Float?): String? {
        // Throws on null. NaN, zero and negative rates give null, and a negative rate is also
        // reported through severe.
        val rate = checkNotNull(rateNumber)
        if (rate.isNaN()) {
            return null
        }
        if (rate < 0) {
            severe("rate < 0")
            return null
        }
        if (rate == 0f) {
            return null
        }
        // A rate up to 1.0 is light, up to 4.0 is regular, and above that heavy; for example, 2.5
        // is regular.
        if (rate <= 1.0) {
            return "light"
        }
        if (rate <= 4.0) {
            return "regular"
        }
        return "heavy"
    }

    /**
     * "Precipitation" and the amount falling, in the rain unit: 0 when nothing falls, "?" without
     * weather or a forecast amount.
     */
    @JvmStatic
    fun formatPrecipitation(weather: CurrentWeather): String =
        formatFall("Precipitation", weather, weather.sky.precipitation.isPrecipitating())

    /**
     * "Snowfall" and the amount of a fall that holds snow (water equivalent, in the rain unit): 0
     * when no snow falls.
     */
    @JvmStatic
    fun formatSnowfall(weather: CurrentWeather): String =
        formatFall("Snowfall", weather, weather.sky.precipitation.isSnow())

    private fun formatFall(label: String, weather: CurrentWeather, falls: Boolean): String {
        val text = LocalizedStrings.translate(label)
        val precipitation = weather.sky.precipitation
        // An error, no weather or precipitation that is not provided all give the label with "?".
        if (precipitation.error != null || !weather.hasWeather || !precipitation.isProvided()) return "$text ?"
        val amount = if (falls) precipitation.amount else 0f
        if (amount.isNaN()) return "$text ?"
        // Both labels format through the rain_rate aspect, so a snowfall amount is shown in the
        // rain unit.
        return "$text " + UnitSystems.formatAspect("rain_rate", amount, true)
    }
}
