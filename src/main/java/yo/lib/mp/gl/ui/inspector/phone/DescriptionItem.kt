package yo.lib.mp.gl.ui.inspector.phone

import yo.core.weather.WeatherText

/**
 * Phone inspector line for the weather's description.
 */
class DescriptionItem : WeatherLinePart() {
    override fun describe(): String = WeatherText.describeWeather(inspector.momentModel.weather)
}
