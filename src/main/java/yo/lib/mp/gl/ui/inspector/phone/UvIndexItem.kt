package yo.lib.mp.gl.ui.inspector.phone

import rs.core.locale.LocalizedStrings

/**
 * Phone inspector line for the UV index, hidden while the weather gives none.
 */
class UvIndexItem : WeatherLinePart() {
    override fun describe(): String? {
        val weather = inspector.momentModel.weather
        if (!weather.hasWeather || !weather.uvIndex.isProvided()) return null
        return LocalizedStrings.translate("UV index") + " " + weather.uvIndex.value
    }
}
