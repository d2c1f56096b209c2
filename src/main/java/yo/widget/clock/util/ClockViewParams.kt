package yo.widget.clock.util

/**
 * Filled by ClockViewParamsBuilder.buildParams. The lateinit fields are assigned there before use.
 */
class ClockViewParams {
    var showAmPm = false
    lateinit var gmtString: String
    lateinit var baseClockParams: TimeAndAmPmParams
    var hasNextAlarm = false
    var nextAlarmText: String? = null
    var bigView = false
        private set

    /**
     * Contains pattern best suitable for fit date width to area.
     * It is 'EEEE MMMM dd', or 'EE MMMM dd' if the long one doesn't fit.
     */
    lateinit var datePattern: String
    var dateTextSize = 0
}
