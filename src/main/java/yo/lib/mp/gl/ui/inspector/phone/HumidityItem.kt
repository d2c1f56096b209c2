package yo.lib.mp.gl.ui.inspector.phone

import yo.core.weather.WeatherText

/**
 * Phone inspector line for the humidity.
 */
class HumidityItem : WeatherLinePart() {
    override fun describe(): String = WeatherText.describeHumidity(inspector.momentModel.weather)
}
