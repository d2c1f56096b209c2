/*
 * Maps a CurrentWeather snapshot to an icon id in two stages. pickIconName reduces the thunder,
 * precipitation, mist, visibility and sky fields to one name from a fixed set, checking them in a
 * fixed priority order. resolveIconId then turns that name and a night flag into a
 * WeatherIconCodes constant. getIconId chains the two stages, and getAdjustedIconId renumbers its
 * result. The picker keeps no state, so its methods can be called in any order.
 */
package yo.core.weather

import rs.core.p
import rs.core.severe

class WeatherIconPicker {

    /**
     * Resolves icon id to use by its name
     * @param name icon name. It is produced by [pickIconName]
     * @param isNight whether the night variant of the icon is wanted
     * @return -1 if name is null
     */
    fun resolveIconId(name: String?, isNight: Boolean): Int {
        // A null name, which pickIconName returns when there is no weather, gives -1 rather than
        // the unsupported code.
        if(name == null) return -1
        // Only the four sky names have night variants; precipitation, mist and thunder icons
        // ignore isNight.
        when (name) {
        // start of icon identifiers block
            "clear" -> return if (isNight) WeatherIconCodes.clearNight else WeatherIconCodes.clear
            "fair" -> return if (isNight) WeatherIconCodes.fairNight else WeatherIconCodes.fair
            "partlyCloudy" -> return if (isNight) WeatherIconCodes.partlyCloudyNight else WeatherIconCodes.PARTLY_CLOUDY
            "mostlyCloudy" -> return if (isNight) WeatherIconCodes.mostlyCloudyNight else WeatherIconCodes.MOSTLY_CLOUDY
            "cloudy" -> return WeatherIconCodes.cloudy
            "mist" -> return WeatherIconCodes.fog
            "thickMist" -> return WeatherIconCodes.thickMist
            "thunderstorm" -> return WeatherIconCodes.thunderstorm
            "lightRain" -> return WeatherIconCodes.lightRain
            "rain" -> return WeatherIconCodes.rain
            "heavyRain" -> return WeatherIconCodes.heavyRain
            "lightSnow" -> return WeatherIconCodes.lightSnow
            "snow" -> return WeatherIconCodes.snow
            "heavySnow" -> return WeatherIconCodes.heavySnow
            "snowAndRain" -> return WeatherIconCodes.mixed
            "unsupported" -> return WeatherIconCodes.unsupported
        // end of icon identifiers block
        }
        // Any name not listed above, such as a misspelt one, also maps to unsupported.
        return WeatherIconCodes.unsupported
    }

    /**
     * Nothing to clear, because the picker holds no fields.
     */
    fun reset() {

    }

    /**
     * Return icon index
     */
    fun getIconId(weatherData: CurrentWeather?, isNight: Boolean): Int {
        return resolveIconId(pickIconName(weatherData), isNight)
    }

    /**
     * Same as [getIconId], but ids from [WeatherIconCodes.mixed] on are shifted down by 2
     */
    fun getAdjustedIconId(weatherData: CurrentWeather?, isNight: Boolean): Int {
        val value = getIconId(weatherData, isNight)
        // The comparison is >=, so mixed itself is shifted as well as every id above it.
        return if (value >= WeatherIconCodes.mixed) value - 2 else value
    }

    /**
     * @return null if weather data is null or holds no weather
     */
    fun pickIconName(weatherData: CurrentWeather?): String? {
        // The checks below run in priority order, and the first match wins.
        if (weatherData == null || !weatherData.hasWeather) return null
        val skyPart = weatherData.sky
        val skyName = skyPart.condition.value
        val precipType = skyPart.precipitation.type
        val mistType = skyPart.mist.type
        val intensity = skyPart.precipitation.intensity
        // Thunder beats everything else, so thunder with heavy snow still gives thunderstorm.
        if (skyPart.thunder.isActive) {
            return "thunderstorm"
        }
        // snowAndRain is tested before the when, which has no branch for it.
        if ("snowAndRain" == precipType) {
            return "snowAndRain"
        }
        if (precipType != null) {
            when (precipType) {
                "rain", "hail" -> {
                    if ("light" == intensity) {
                        return "lightRain"
                    } else if ("regular" == intensity || "unknown" == intensity) {
                        return "rain"
                    } else if ("heavy" == intensity) {
                        return "heavyRain"
                    }
                    if (intensity == null) {
                        p("SkyBitmapPicker, rain intensity missing")
                    }
                    return "unsupported"
                }
                "snow" -> {
                    if ("light" == intensity) {
                        return "lightSnow"
                    } else if ("regular" == intensity || "unknown" == intensity) {
                        return "snow"
                    } else if ("heavy" == intensity) {
                        return "heavySnow"
                    }
                    if (intensity == null) {
                        p("SkyBitmapPicker, rain intensity missing")
                    }
                    return "unsupported";
                }
            }
        }
        // Reached when there is no precipitation type, or one the when does not handle, such as
        // "no". Any mist type, whatever its value, gives mist.
        if (mistType != null) {
            return "mist"
        }
        val visibility = weatherData.visibility.distance
        // NaN means the visibility is unknown, so it is skipped. For example, 800 gives thickMist
        // but exactly 1000 does not.
        if (!java.lang.Float.isNaN(visibility) && visibility < 1000f) {
            return "thickMist"
        }

        // An unrecognised precipitation type other than "no" lands here, so mist or low visibility
        // still win over it.
        if (precipType != null && "no" != precipType) {
            severe("WeatherIconPicker, precipMode missing")
            return "unsupported"
        }
        // A null or unlisted sky condition falls through to unsupported, and "overcast" is renamed
        // to cloudy.
        if ("clear" == skyName) {
            return "clear"
        } else if ("fair" == skyName) {
            return "fair"
        }
        if (skyName != null) {
            when (skyName) {
                "partlyCloudy" -> {
                    return "partlyCloudy"
                }
                "mostlyCloudy" -> {
                    return "mostlyCloudy"
                }
                "overcast" -> {
                    return "cloudy"
                }
            }
        }
        return "unsupported"
    }

    companion object
}
