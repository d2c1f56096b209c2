package yo.lib.mp.gl.ui.inspector.phone

import yo.core.weather.WeatherText

/**
 * Phone inspector line for the current temperature.
 */
class TemperatureItem : WeatherLinePart() {
    override fun describe(): String = WeatherText.describeTemperature(inspector.momentModel.weather, true)
}
