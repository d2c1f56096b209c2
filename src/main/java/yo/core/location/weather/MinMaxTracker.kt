/*
 * Keeps the lowest and highest values of a series of timed samples. It updates the held
 * TimedNumber objects in place and records the time at which each extreme was seen.
 */
package yo.core.location.weather

import rs.core.time.TimeUtil
import rs.core.time.TimedNumber

class MinMaxTracker(var min: TimedNumber?, var max: TimedNumber?) {

    fun addSample(time: Long, value: Float) {
        // NaN samples are skipped, so they never become an extreme.
        if (value.isNaN()) {
            return
        }
        val a1 = min
        if (a1 != null) {
            // Only a strictly lower value replaces the minimum, so on ties the earliest time is
            // kept.
            if (value < a1.number) {
                a1.number = value
                a1.time = time
            }
        } else {
            min = TimedNumber(time, value)
        }
        val b1 = max
        if (b1 == null) {
            max = TimedNumber(time, value)
            return
        }
        if (value > b1.number) {
            b1.number = value
            b1.time = time
        }
    }

    /**
     * Example: shiftBy(1.5f) moves the times by 1.5 × TimeUtil.HOUR; when min and max are the same
     * object, it is shifted once, not twice.
     */
    fun shiftBy(hours: Float) {
        min?.time = min!!.time + (hours * TimeUtil.HOUR).toLong()
        if (max !== min && max != null) {
            max?.time = max!!.time + (hours * TimeUtil.HOUR).toLong()
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("min...\n")
        sb.append(min)
        sb.append("\n").append("max....").append("\n")
        sb.append(max)
        return sb.toString()
    }
}
