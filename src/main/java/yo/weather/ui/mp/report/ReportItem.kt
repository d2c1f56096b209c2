/*
 * Describes one weather-type row with an id string, an icon derived from that id, a highlight flag
 * and an optional icon used while highlighted.
 */
package yo.weather.ui.mp.report

import yo.core.weather.CurrentWeather2
import yo.os.resources.DrawableIds

class ReportItem(val id: String) {
    /**
     * Stays -1 until resolveIconResId is called, because only that method can set it.
     */
    var iconResId = -1
        private set
    var isHighlighted = false
    var highlightedIconResId: Int = -1

    /**
     * Throws if CurrentWeather2 has no localized name for the id.
     */
    val title: String
        get() = checkNotNull(CurrentWeather2.getLocalizedName(id))

    fun resolveIconResId(isNightNow: Boolean) {
        iconResId = resolveIcon(id, isNightNow)
    }

    companion object {

        private fun resolveIcon(id: String, isNightNow: Boolean): Int {
            // Only clear and partlyCloudy have day and night variants, and any id outside these
            // seven throws IllegalStateException.
            return when (id) {
                "clear" -> if (isNightNow) DrawableIds.iconClearNight else DrawableIds.iconClearDay
                "partlyCloudy" -> if (isNightNow) DrawableIds.iconPartlyCloudyNight else DrawableIds.iconPartlyCloudyDay
                "thunderstorm" -> DrawableIds.iconThunderstorm
                "snowAndRain" -> DrawableIds.iconSnowAndRain
                "overcast" -> DrawableIds.iconOvercast
                "rain" -> DrawableIds.iconRain
                "snow" -> DrawableIds.iconSnow
                else -> error("Unknown type $id")
            }
        }
    }
}
