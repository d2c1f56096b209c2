/*
 * Turns times, hour offsets and durations into display text and parses "h:mm" offsets back into
 * fractional hours. Elapsed time is in seconds, while offsets and durations are fractional hours.
 * Unit words come from LocalizedStrings keys, twoDigits supplies the zero padding, and the
 * day/date helpers change word order for Japanese.
 */
package rs.core.time

import rs.core.MathUtil
import rs.core.locale.LocalizedStrings
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

object TimeText {
    /**
     * Matches an optional minus, one or two digit hours and minutes, and an optional seconds group
     * that parseOffset never reads. find matches it anywhere in the text.
     */
    private val TIME_PATTERN = Regex("(-)?\\s*(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?", RegexOption.IGNORE_CASE)

    @JvmStatic
    fun formatElapsed(elapsed: Float, showSeconds: Boolean = false): String {
        // NaN fails this check with IllegalStateException. Example: 3725 s gives totalMinutes 62,
        // hours 1 and days 0, so the text is "1 <id_short_hour> 02 <id_short_minute>", plus "05"
        // and id_short_second when showSeconds is set.
        check(!elapsed.isNaN())
        val negative = elapsed < 0
        val seconds = if (negative) -elapsed else elapsed
        val totalMinutes = floor(seconds / 60.0).toInt()
        val hours = floor(totalMinutes / 60.0).toInt()
        val days = floor(hours / 24.0).toInt()
        // A full day or more returns only a day count. This return comes before the sign is used,
        // so negative input gives the same text.
        if (days > 0) {
            return if (days == 1) "1 ${LocalizedStrings.translate("day ago")}" else "$days ${LocalizedStrings.translate("days ago")}"
        }
        val signPrefix = if (negative) "+" else ""
        val sb = StringBuilder()
        if (seconds != 0f) sb.append(signPrefix)
        if (hours != 0) {
            sb.append(hours).append(" ").append(LocalizedStrings.translate("id_short_hour")).append(" ")
        }
        val mins = totalMinutes % 60
        sb.append(if (hours != 0) twoDigits(mins) else mins.toString()).append(" ").append(LocalizedStrings.translate("id_short_minute"))
        if (showSeconds) {
            sb.append(" ").append(twoDigits((seconds % 60f).toInt())).append(LocalizedStrings.translate("id_short_second"))
        }
        return LocalizedStrings.formatString("{0} ago", sb.toString())
    }

    @JvmStatic
    fun formatDayDate(dayText: String, dateText: String, lang: String): String {
        return if (lang == "ja") "${dateText}日 $dayText" else "$dayText $dateText"
    }

    @JvmStatic
    fun formatDayMonthDate(dayText: String, monthText: String, dateText: String, lang: String): String {
        return if (lang == "ja") "$monthText${dateText}日 $dayText" else "$dayText $monthText $dateText"
    }

    @JvmStatic
    fun formatOffset(offset: Float): String? {
        if (offset.isNaN()) return null
        val hours = kotlin.math.floor(offset.toDouble()).toInt()
        // Negative offsets truncate toward zero, so -5.5 gives -5 hours. abs keeps the minutes
        // unsigned whatever sign fractionalPart returns. Example: 5.5 gives "5:30".
        val wholeHours = if (offset < 0) (-floor(-offset.toDouble())).toInt() else hours
        return "${wholeHours}:${twoDigits(abs((MathUtil.fractionalPart(offset) * 60).roundToInt()))}"
    }

    @JvmStatic
    fun formatDuration(duration: Float): String? {
        if (duration.isNaN()) return null
        val hours = kotlin.math.floor(duration.toDouble()).toInt()
        val wholeHours = if (duration < 0) (-floor(-duration.toDouble())).toInt() else hours
        // The hour part is dropped when it is 0, so 0.5 gives only 30 minutes and 1.25 gives 1
        // hour 15.
        val hourPart = if (wholeHours != 0) "$wholeHours ${LocalizedStrings.translate("id_short_hour")} " else ""
        return "$hourPart${abs((MathUtil.fractionalPart(duration) * 60).roundToInt())} ${LocalizedStrings.translate("id_short_minute")}"
    }

    @JvmStatic
    fun formatGmt(offset: Float): String {
        // The offset wraps modulo 24 and the hour truncates toward zero. Examples: 5.5 gives
        // GMT+0530, -3.5 gives GMT-0330 (it still pads because -3 / 10 is 0), and 25 gives
        // GMT+0100.
        val hoursOffset = offset % 24
        val hour = hoursOffset.toInt()
        val sb = StringBuilder("GMT")
        if (hoursOffset >= 0) sb.append("+") else sb.append("-")
        if (hour / 10 == 0) sb.append("0")
        sb.append(kotlin.math.abs(hour))
        val minute = floor(abs(hoursOffset - hour) * 60.0).toInt()
        if (minute / 10 == 0) sb.append("0")
        sb.append(minute)
        return sb.toString()
    }

    // Day offset of the first day of the month: 30 days per month plus corrections for long months and February
    @JvmStatic
    fun daysBeforeMonth(month: Int, year: Int): Long {
        // Example: March gives 1 - 2 = -1, so 60 - 1 = 59, or 60 when year % 4 is 0. December
        // gives 330 + 4 = 334.
        var days = 0L
        if (month > 1) days++
        if (month > 2) days -= if (year % 4 == 0) 1 else 2
        if (month > 3) days++
        if (month > 5) days++
        if (month > 7) days++
        if (month > 8) days++
        if (month > 10) days++
        return (month - 1) * 30 + days
    }

    @JvmStatic
    fun isInHourRange(hour: Float, start: Float, end: Float): Boolean {
        var adjustedStart = start
        var adjustedEnd = end
        var adjustedHour = hour
        // When end is before start, the range wraps past midnight: end moves up a day, and so does
        // any hour before start. Example: 22 to 2 with hour 1 tests 25 against 22..26. Both bounds
        // are exclusive, so equal start and end never match.
        if (adjustedEnd < adjustedStart) {
            adjustedEnd += 24f
            if (adjustedHour < adjustedStart) {
                adjustedHour += 24f
            }
        }
        return adjustedHour > adjustedStart && adjustedHour < adjustedEnd
    }

    @JvmStatic
    fun parseOffset(text: String?): Float {
        if (text == null) return Float.NaN
        val match = TIME_PATTERN.find(text) ?: return Float.NaN
        // The sign applies to the whole value, so "-0:30" parses to -0.5.
        val sign = if (match.groupValues[1].isNotEmpty()) -1 else 1
        val hours = match.groupValues[2].toInt()
        val minutes = match.groupValues[3].toInt()
        return sign * (hours + minutes / 60f)
    }

    @JvmStatic
    fun twoDigits(value: Int): String {
        val text = value.toString()
        return if (text.length == 1) "0$text" else text
    }
}
