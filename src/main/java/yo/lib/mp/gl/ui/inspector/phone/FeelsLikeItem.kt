package yo.lib.mp.gl.ui.inspector.phone

import yo.core.weather.WeatherText

/**
 * Phone inspector line for the temperature it feels like.
 */
class FeelsLikeItem : WeatherLinePart() {
    override fun describe(): String = WeatherText.describeFeelsLike(inspector.momentModel.weather)
}
