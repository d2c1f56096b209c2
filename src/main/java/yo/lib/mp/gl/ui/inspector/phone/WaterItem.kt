package yo.lib.mp.gl.ui.inspector.phone

import rs.core.locale.LocalizedStrings
import yo.core.weather.WeatherText

/**
 * Phone inspector line for the water temperature, hidden while the weather gives none.
 */
class WaterItem : WeatherLinePart() {
    override fun describe(): String? {
        val weather = inspector.momentModel.weather
        val water = weather.water.temperature
        if (!weather.hasWeather || water.isUnset()) return null
        return LocalizedStrings.translate("Water") + " " + WeatherText.formatTemperatureValue(weather, water, false, false)
    }
}
