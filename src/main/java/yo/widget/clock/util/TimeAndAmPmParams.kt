/*
 * Pairs the time metrics with the AM/PM metrics measured from them.
 */
package yo.widget.clock.util

open class TimeAndAmPmParams(val timeParams: ClockLayoutMetrics, val amPmParams: ClockLayoutMetrics) {
    override fun toString(): String {
        return "timeParams=$timeParams, amPm=$amPmParams"
    }
}
