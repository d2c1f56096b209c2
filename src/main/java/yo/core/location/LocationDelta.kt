package yo.core.location

import yo.core.location.weather.WeatherUpdateFlags

/**
 * What changed in a LocationSelector since its last event: the home, the selection, the
 * current info, the info itself, or the weather.
 */
class LocationDelta {
    @JvmField
    var all = false

    @JvmField
    var home = false

    @JvmField
    var selection = false

    @JvmField
    var current = false

    @JvmField
    var weather: WeatherUpdateFlags? = null

    /**
     * The change of the info of the current location, when there was one.
     */
    @JvmField
    var infoChanged: LocationInfoState? = null

    val locationChanged: Boolean
        get() = all || home || selection

    val sourceChanged: Boolean
        get() = all || current

    val landscapeChanged: Boolean
        get() = all || infoChanged?.landscape == true

    override fun toString(): String = "all=$all, home=$home, selection=$selection, current=$current, weather=$weather, infoChanged=$infoChanged"
}
