package yo.lib.mp.gl.ui.inspector.phone

import yo.core.weather.WeatherText

/**
 * Phone inspector line for the dew point.
 */
class DewPointItem : WeatherLinePart() {
    override fun describe(): String = WeatherText.describeDewPoint(inspector.momentModel.weather)
}
