package yo.lib.mp.gl.ui.inspector.phone

import yo.core.location.moment.MomentLabels

/**
 * Phone inspector line for the length of the day, from sunrise to sunset.
 */
class DayLengthItem : WeatherLinePart() {
    override fun describe(): String = MomentLabels.getDayLengthText(inspector.momentModel)
}
