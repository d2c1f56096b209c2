/*
 * Gives a time-of-day factor from an hour curve, or a fixed value once an override is set.
 */
package yo.nativeland.shared.town.street

import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorPoint
import yo.lib.mp.gl.landscape.context.LandscapeContext

class TimeOfDayFactor(private val context: LandscapeContext) {

    companion object {
        /**
         * Points map hour to factor: 1 at 8, 9, 18 and 19, and 7/12 across 10 to 17, falling to
         * 1/12 at midnight.
         */
        private val HOUR_CURVE: Interpolator = Interpolator(
            arrayOf(
                InterpolatorPoint(0f, 1f / 12f),
                InterpolatorPoint(7f, 1f / 3f),
                InterpolatorPoint(8f, 1f),
                InterpolatorPoint(9f, 1f),
                InterpolatorPoint(10f, 7f / 12f),
                InterpolatorPoint(17f, 7f / 12f),
                InterpolatorPoint(18f, 1f),
                InterpolatorPoint(19f, 1f),
                InterpolatorPoint(21f, 0.75f),
                InterpolatorPoint(22f, 5f / 12f),
                InterpolatorPoint(23f, 1f / 6f)
            )
        )
    }

    private var hourOverride = Float.NaN

    fun getDayFactor(): Float {
        // Any non-NaN override wins over the clock; setting NaN restores the curve.
        return if (!hourOverride.isNaN()) {
            hourOverride
        } else {
            HOUR_CURVE.getValue(context.time.getHoursOfDay()) as Float
        }
    }

    fun setHourOverride(value: Float) {
        hourOverride = value
    }
}
