package yo.lib.mp.gl.ui.inspector.phone

import yo.core.weather.WeatherText

/**
 * Phone inspector line for the visibility.
 */
class VisibilityItem : WeatherLinePart() {
    override fun describe(): String = WeatherText.describeVisibility(inspector.momentModel.weather)
}
