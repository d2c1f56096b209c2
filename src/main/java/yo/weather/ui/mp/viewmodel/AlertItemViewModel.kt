/*
 * Turns one WeatherAlert into the values for an alert row: start and end moments in the alert
 * location's time zone, a validity text, expired and live states, and a severity color. The
 * moments are built lazily from onset and ends, and unknown times become null. validityText,
 * isExpired and isLive all read those two moments, and validityText checks expiry before live
 * state. The location is looked up once, when the object is built.
 */
package yo.weather.ui.mp.viewmodel

import rs.core.locale.LocalizedStrings
import rs.core.time.Moment
import rs.core.time.TimeUtil
import rs.lib.mp.ui.UiViewModel
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.weather.alert.WeatherAlert

class AlertItemViewModel(val alert: WeatherAlert) : UiViewModel() {

    override fun onDispose() {
    }

    /**
     * This initializer runs at construction, after onDispose's declaration but before any lazy
     * moment, which needs its time zone.
     */
    private val locationInfo: LocationInfo = LocationInfos.get(alert.locationId)

    /**
     * Each moment is computed on first access and then kept for the life of the row.
     */
    private val startTime by lazy { createStartTime() }
    private val endTime by lazy { createEndTime() }

    val endTimeSpan: Moment?
        get() {
            return endTime
        }

    val startTimeSpan: Moment?
        get() {
            return startTime
        }

    /**
     * An onset that TimeUtil.isUnknown rejects gives null, which the formatters show as "?".
     */
    private fun createStartTime(): Moment? {
        val t = alert.onset
        if (TimeUtil.isUnknown(t)) return null
        return Moment(t, locationInfo.timeZone)
    }

    private fun createEndTime(): Moment? {
        val t = alert.ends
        if (TimeUtil.isUnknown(t)) return null
        return Moment(t, locationInfo.timeZone)
    }

    /**
     * Only the time is shown when the end is at a day end, or when both start and end fall
     * tomorrow (for example tomorrow 09:00 to tomorrow 18:00). Otherwise the date and time are
     * shown.
     */
    private fun formatEndTime(): String {
        val endTime = this.endTimeSpan
        if (endTime == null) return "?"
        if (endTime.isAtDayEnd() || (endTime.isTomorrow() && startTimeSpan?.isTomorrow() == true)) {
            return endTime.getTimeLabel()
        }
        return endTime.getDateTimeLabel()
    }

    /**
     * The start drops its date only when it is at a day end and the end falls today.
     */
    private fun formatStartTime(): String {
        val startTime = this.startTimeSpan
        if (startTime == null) return "?"
        if (startTime.isAtDayEnd() && this.endTimeSpan?.isToday() == true) {
            return startTime.getTimeLabel()
        }
        return startTime.getDateTimeLabel()
    }

    /**
     * The checks run in order: expired, then live, then the range form for starts after tomorrow,
     * then a plain "start — end" text. Example: a start on the 12th and an end on the 14th of one
     * month give monthLabel(month, "12 — 14").
     */
    val validityText: String
        get() {
            val startTime = startTimeSpan
            val endTime = endTimeSpan
            if (isExpired()) {
                return LocalizedStrings.translate("Weather expired")
            }
            if (isLive()) {
                val text = LocalizedStrings.translate("LIVE")
                if (endTime == null) {
                    return text
                }
                return "$text — ${formatEndTime()}"
            }
            // When the start is after tomorrow: different days in one month give a month label
            // with two day numbers, different months give two dates, and the same day gives a date
            // with two day parts.
            if (startTime != null && endTime != null && startTime.isAfterTomorrow()) {
                val startTimeValue = startTime.getLocalTime()
                val endTimeValue= endTime.getLocalTime()
                if (TimeUtil.dayNumber(startTimeValue) != TimeUtil.dayNumber(endTimeValue)) {
                    if (TimeUtil.monthOf(startTimeValue) == TimeUtil.monthOf(endTimeValue)) {
                        return TimeUtil.monthLabel(
                            TimeUtil.monthOf(startTimeValue),
                            "${TimeUtil.dayOfMonth(startTimeValue)} — ${TimeUtil.dayOfMonth(
                                endTimeValue
                            )}"
                        )
                    }
                    return TimeUtil.dateText(startTimeValue) + " — " + TimeUtil.dateText(endTimeValue)
                }
                return TimeUtil.dateText(startTimeValue) + " " + TimeUtil.dayPartText(
                    startTimeValue
                ) + " — " + TimeUtil.dayPartText(endTimeValue)
            }
            // A null start still yields "?" here, followed by the end when it is known.
            val text = formatStartTime()
            if (endTime == null) {
                return text
            }
            return "$text — ${formatEndTime()}"
        }

    fun isExpired(): Boolean {
        val endTime = endTimeSpan
        // An alert whose end is known but falls earlier today is not yet expired. Only an end
        // before today counts.
        return endTime != null && endTime.isBeforeToday()
    }

    fun isLive(): Boolean {
        val startTime = this.startTimeSpan
        // Live requires a known start at or before now and no expiry.
        return startTime != null && startTime.getGmt() <= TimeUtil.currentGmt() && !this.isExpired()
    }

    fun hasDetails(): Boolean {
        // A row has details when either text is present, even an empty one.
        return alert.description != null || alert.instruction != null
    }

    val eventTypes: Array<String>?
        get() = alert.area?.names

    val headline: String?
        get() = alert.description

    val severityColor: Int
        get() {
            // The severity strings are matched exactly. Null or any other value falls through to
            // the last color.
            if (alert.severity == "extreme") return 0xaf1900
            if (alert.severity == "severe") return 0xc67711
            if (alert.severity == "moderate") return 0x117eb1
            return 0x69b3c5
        }

    val defaultColor: Int
        get() = 0x6A9343.toInt()
}
