package rs.core.time

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.floor
import rs.core.event.UnitSignal
import rs.core.locale.LocaleDateNames

/**
 * Times are milliseconds. A GMT time counts from the epoch; a local time is a GMT time shifted by
 * a zone given in hours (local = gmt + zone * 3600000), so its calendar fields are read in UTC.
 * 0 stands for no time (NaN, unset).
 */
class TimeUtil {
    companion object {
        const val HOUR = 3600000L
        const val MINUTE = 60000L
        const val DAY = 24 * HOUR

        private val UTC: TimeZone = TimeZone.getTimeZone("UTC")

        /** Minutes added to the system clock so that it agrees with the server. */
        private var gmtCorrectionMinutes = 0

        /** The alternate clock, which runs from a set time; set by setCurrentTime. */
        private var alternateStart = 0L
        private var alternateSetAt = 0L

        /** Fires when setCurrentTime moves the alternate clock. */
        @JvmField val onDebugTimeChange = UnitSignal()

        /** Formats a local day as e.g. "Mon 12". */
        @JvmField val dayFormatter = DayFormatter()

        class DayFormatter {
            fun formatDay(localMs: Long): String = LocaleDateNames.formatWeekdayDay(localMs, Locale.getDefault().language)
        }

        // Now.

        /** The system clock, not corrected. */
        @JvmStatic fun systemNow(): Long = System.currentTimeMillis()

        /** GMT now, corrected by the server's offset. */
        @JvmStatic fun now(): Long = systemNow() + gmtCorrectionMinutes * MINUTE
        @JvmStatic fun nowMs(): Long = now()
        @JvmStatic fun nowMillis(): Long = now()
        @JvmStatic fun getNow(): Long = now()
        @JvmStatic fun getNowMillis(): Long = now()
        @JvmStatic fun currentTime(): Long = now()
        @JvmStatic fun getCurrentTime(): Long = now()
        @JvmStatic fun currentTimeMs(): Long = now()
        @JvmStatic fun currentTimeMillis(): Long = now()
        @JvmStatic fun currentGmt(): Long = now()
        @JvmStatic fun gmtNow(): Long = now()
        @JvmStatic fun nowGmt(): Long = now()

        @JvmStatic
        fun setGmtCorrectionMinutes(minutes: Int) {
            gmtCorrectionMinutes = minutes
        }

        @JvmStatic fun setGmtCorrection(minutes: Int) = setGmtCorrectionMinutes(minutes)
        @JvmStatic fun getGmtCorrectionMinutes(): Int = gmtCorrectionMinutes

        /** The device zone's offset from GMT now, in minutes. */
        @JvmStatic fun getLocalGmtCorrectionMinutes(): Int = TimeZone.getDefault().getOffset(systemNow()) / 60000

        /**
         * Starts the alternate clock at gmt; it then runs with the system clock.
         */
        @JvmStatic
        fun setCurrentTime(gmt: Long) {
            alternateStart = gmt
            alternateSetAt = systemNow()
            onDebugTimeChange.fire()
        }

        /** The alternate clock; the system clock until setCurrentTime. */
        @JvmStatic
        fun alternateNow(): Long = if (alternateSetAt == 0L) systemNow() else alternateStart + systemNow() - alternateSetAt

        // Zones (in hours).

        private fun offsetMs(zone: Float): Long = (zone * HOUR).toLong()

        /** Now as local time in the zone; its callers take the day start or add days to it. */
        @JvmStatic fun zoneOffsetMs(zone: Float): Long = localNow(zone)
        @JvmStatic fun offsetToMillis(zone: Float): Long = localNow(zone)

        @JvmStatic fun gmtToLocal(gmt: Long, zone: Float): Long = gmt + offsetMs(zone)
        @JvmStatic fun toLocalTime(gmt: Long, zone: Float): Long = gmtToLocal(gmt, zone)
        @JvmStatic fun utcToLocal(gmt: Long, zone: Float): Long = gmtToLocal(gmt, zone)
        @JvmStatic fun localize(gmt: Long, zone: Float): Long = gmtToLocal(gmt, zone)
        /** A local time of the zone as GMT (the moment model turns local day starts into forecast times). */
        @JvmStatic fun toZoneTime(local: Long, zone: Float): Long = localToGmt(local, zone)
        @JvmStatic fun shiftByZone(gmt: Long, zone: Float): Long = gmtToLocal(gmt, zone)
        @JvmStatic fun shiftByTimeZone(gmt: Long, zone: Float): Long = gmtToLocal(gmt, zone)
        @JvmStatic fun applyTimeOffset(gmt: Long, zone: Float): Long = gmtToLocal(gmt, zone)
        @JvmStatic fun toZonedMs(gmt: Long, zone: Float): Long = gmtToLocal(gmt, zone)

        @JvmStatic fun localToGmt(local: Long, zone: Float): Long = local - offsetMs(zone)
        @JvmStatic fun toGmt(local: Long, zone: Float): Long = localToGmt(local, zone)
        @JvmStatic fun localToUtc(local: Long, zone: Float): Long = localToGmt(local, zone)
        @JvmStatic fun toUtcTime(local: Long, zone: Float): Long = localToGmt(local, zone)

        /** Local time in the device zone. */
        @JvmStatic fun toLocal(gmt: Long): Long = gmt + TimeZone.getDefault().getOffset(gmt)

        @JvmStatic fun localNow(zone: Float): Long = gmtToLocal(now(), zone)
        @JvmStatic fun getLocalNow(zone: Float): Long = localNow(zone)
        @JvmStatic fun getLocalTime(zone: Float): Long = localNow(zone)
        @JvmStatic fun localTimeMs(zone: Float): Long = localNow(zone)

        /** Now in the device zone. */
        @JvmStatic fun localNow(): Long = toLocal(now())
        @JvmStatic fun currentLocalTime(): Long = localNow()

        @JvmStatic fun gmtOf(t: Long): Long = t
        @JvmStatic fun gmtToDate(t: Long): Long = t
        @JvmStatic fun toMillis(t: Long): Long = t
        @JvmStatic fun toTimeMs(t: Long): Long = t

        // No time.

        @JvmStatic fun isNaN(t: Long): Boolean = t == 0L
        @JvmStatic fun isNaNTime(t: Long): Boolean = t == 0L
        @JvmStatic fun isUnset(t: Long): Boolean = t == 0L
        @JvmStatic fun isUndefined(t: Long): Boolean = t == 0L
        @JvmStatic fun isUnknown(t: Long): Boolean = t == 0L
        @JvmStatic fun isInvalid(t: Long): Boolean = t == 0L
        @JvmStatic fun isInvalidTime(t: Long): Boolean = t == 0L
        @JvmStatic fun isValid(t: Long): Boolean = t != 0L

        // Days.

        @JvmStatic fun startOfDay(t: Long): Long = Math.floorDiv(t, DAY) * DAY
        @JvmStatic fun startOfDayLocal(t: Long): Long = startOfDay(t)
        @JvmStatic fun dayStartOf(t: Long): Long = startOfDay(t)
        @JvmStatic fun getDayStart(t: Long): Long = startOfDay(t)
        @JvmStatic fun trimToDay(t: Long): Long = startOfDay(t)
        @JvmStatic fun truncateToDay(t: Long): Long = startOfDay(t)

        /** Days since the epoch. */
        @JvmStatic fun dayNumber(t: Long): Long = Math.floorDiv(t, DAY)
        @JvmStatic fun toDayNumber(t: Long): Long = dayNumber(t)
        @JvmStatic fun getDay(t: Long): Long = dayNumber(t)
        @JvmStatic fun dayOf(t: Long): Long = dayNumber(t)

        /** Whole days from b's day to a's day; 0 on the same day. */
        @JvmStatic fun daysBetween(a: Long, b: Long): Long = dayNumber(a) - dayNumber(b)
        @JvmStatic fun deltaDays(a: Long, b: Long): Long = daysBetween(a, b)
        @JvmStatic fun dayOffset(a: Long, b: Long): Long = daysBetween(a, b)
        @JvmStatic fun dayDifference(a: Long, b: Long): Long = daysBetween(a, b)
        @JvmStatic fun compareMs(a: Long, b: Long): Long = daysBetween(a, b)

        /**
         * Compares the days of a and b, or the exact times when exact is set: negative when a is
         * earlier, 0 when equal.
         */
        @JvmStatic @JvmOverloads
        fun compare(a: Long, b: Long, exact: Boolean = false): Long = if (exact) a - b else daysBetween(a, b)
        @JvmStatic fun compareTime(a: Long, b: Long, exact: Boolean): Long = compare(a, b, exact)
        @JvmStatic fun computeDayDiff(a: Long, b: Long, exact: Boolean): Long = compare(a, b, exact)

        @JvmStatic fun hoursBetween(a: Long, b: Long): Float = (a - b).toFloat() / HOUR

        /** True when t falls on today in the device zone. */
        @JvmStatic fun isToday(t: Long): Boolean = dayNumber(toLocal(t)) == dayNumber(localNow())

        // Hours, minutes and seconds of the day.

        @JvmStatic fun getHour(t: Long): Int = (Math.floorMod(t, DAY) / HOUR).toInt()
        @JvmStatic fun hour(t: Long): Int = getHour(t)
        @JvmStatic fun hourOf(t: Long): Int = getHour(t)

        /** Hours since the day start, with the fraction, e.g. 10:30 gives 10.5. */
        @JvmStatic fun getHours(t: Long): Float = Math.floorMod(t, DAY).toFloat() / HOUR
        @JvmStatic fun getFractionalHour(t: Long): Float = getHours(t)
        @JvmStatic fun getFractionalHours(t: Long): Float = getHours(t)
        @JvmStatic fun hourOfDay(t: Long): Float = getHours(t)
        @JvmStatic fun getHourOfDay(t: Long): Float = getHours(t)
        @JvmStatic fun toHours(t: Long): Float = getHours(t)

        @JvmStatic fun getMinute(t: Long): Int = (Math.floorMod(t, HOUR) / MINUTE).toInt()
        @JvmStatic fun minuteOf(t: Long): Int = getMinute(t)
        @JvmStatic fun toMinutes(t: Long): Int = getMinute(t)

        /** Minutes since the hour start, with the fraction. */
        @JvmStatic fun getMinutes(t: Long): Float = Math.floorMod(t, HOUR).toFloat() / MINUTE

        @JvmStatic fun getSeconds(t: Long): Int = (Math.floorMod(t, MINUTE) / 1000).toInt()
        @JvmStatic fun secondOfMinute(t: Long): Int = getSeconds(t)

        /** The milliseconds since the epoch as a Float, for fractions of seconds. */
        @JvmStatic fun getMillis(t: Long): Float = t.toFloat()

        /** The day start of t plus the given hours. */
        @JvmStatic fun setHours(t: Long, hours: Float): Long = startOfDay(t) + floor(hours * HOUR.toDouble()).toLong()
        @JvmStatic fun atHour(t: Long, hours: Float): Long = setHours(t, hours)
        @JvmStatic fun atHourOfDay(t: Long, hours: Float): Long = setHours(t, hours)

        @JvmStatic fun addHours(t: Long, hours: Float): Long = t + floor(hours * HOUR.toDouble()).toLong()
        @JvmStatic fun floorToHour(t: Long): Long = Math.floorDiv(t, HOUR) * HOUR
        @JvmStatic fun startOfNextMinute(t: Long): Long = (Math.floorDiv(t, MINUTE) + 1) * MINUTE

        // Calendar fields, read in UTC.

        private fun utcCalendar(t: Long): Calendar = Calendar.getInstance(UTC).apply { timeInMillis = t }

        @JvmStatic fun getYear(t: Long): Int = utcCalendar(t).get(Calendar.YEAR)

        /** 0 for January. */
        @JvmStatic fun getMonth(t: Long): Int = utcCalendar(t).get(Calendar.MONTH)
        @JvmStatic fun monthOf(t: Long): Int = getMonth(t)
        @JvmStatic fun monthIndex(t: Long): Int = getMonth(t)
        @JvmStatic fun getMonthIndex(t: Long): Int = getMonth(t)

        @JvmStatic fun getDayOfMonth(t: Long): Int = utcCalendar(t).get(Calendar.DAY_OF_MONTH)
        @JvmStatic fun dayOfMonth(t: Long): Int = getDayOfMonth(t)

        /** 1 for Sunday, as Calendar.DAY_OF_WEEK. */
        @JvmStatic fun getDayOfWeek(t: Long): Int = utcCalendar(t).get(Calendar.DAY_OF_WEEK)
        @JvmStatic fun dayOfWeek(t: Long): Int = getDayOfWeek(t)
        @JvmStatic fun dayOfWeekIndex(t: Long): Int = getDayOfWeek(t)

        @JvmStatic fun dayOfYearOf(t: Long): Int = utcCalendar(t).get(Calendar.DAY_OF_YEAR)

        /** A calendar of the default zone set to now. */
        @JvmStatic fun newCalendar(): CalendarWrapper = CalendarWrapper(Calendar.getInstance())

        /**
         * The time of the given fields read in UTC, or in the zone given in hours; month 1 is
         * January.
         */
        @JvmStatic
        fun toTimestamp(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int, ms: Int, zone: Float?): Long {
            val c = Calendar.getInstance(UTC)
            c.clear()
            c.set(year, month - 1, day, hour, minute, second)
            c.set(Calendar.MILLISECOND, ms)
            return c.timeInMillis - if (zone == null) 0L else offsetMs(zone)
        }

        @JvmStatic
        fun epochMs(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Long =
            toTimestamp(year, month, day, hour, minute, second, 0, null)

        @JvmStatic fun makeGmt(year: Int, month: Int, day: Int): Long = toTimestamp(year, month, day, 0, 0, 0, 0, null)

        // Text.

        private fun formatUtc(pattern: String, t: Long): String =
            SimpleDateFormat(pattern, Locale.US).apply { timeZone = UTC }.format(Date(t))

        /** 0 for null or unreadable text. */
        private fun parseUtc(pattern: String, s: String?): Long {
            if (s.isNullOrEmpty()) return 0L
            return try {
                SimpleDateFormat(pattern, Locale.US).apply { timeZone = UTC }.parse(s)?.time ?: 0L
            } catch (e: ParseException) {
                0L
            }
        }

        private const val DATE = "yyyy-MM-dd"
        private const val DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss"
        private const val TIMESTAMP = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        private const val ISO = "yyyy-MM-dd'T'HH:mm:ssXXX"

        /** e.g. 2024-05-01 */
        @JvmStatic fun formatDate(t: Long): String = formatUtc(DATE, t)
        @JvmStatic fun parseDate(s: String?): Long = parseUtc(DATE, s)
        @JvmStatic fun parseLocalDate(s: String?): Long = parseDate(s)

        /** e.g. 2024-05-01T10:30:00; 0 gives null. */
        @JvmStatic fun formatTime(t: Long): String? = if (t == 0L) null else formatUtc(DATE_TIME, t)
        @JvmStatic fun parseTime(s: String?): Long = parseUtc(DATE_TIME, s)
        @JvmStatic fun formatUtc(t: Long): String = formatUtc(DATE_TIME, t)
        @JvmStatic fun formatDateTime(t: Long): String = formatUtc(DATE_TIME, t)
        @JvmStatic fun formatLocal(t: Long): String = formatUtc(DATE_TIME, t)

        /** e.g. 2024-05-01T10:30:00.000Z, read back by parseTimestamp; 0 gives "". */
        @JvmStatic fun formatTimestamp(t: Long): String = if (t == 0L) "" else formatUtc(TIMESTAMP, t)
        @JvmStatic fun parseTimestamp(s: String?): Long = parseUtc(TIMESTAMP, s)
        @JvmStatic fun formatGmt(t: Long): String = formatTimestamp(t)
        @JvmStatic fun parseGmt(s: String?): Long = parseTimestamp(s)
        @JvmStatic fun formatGmtFull(t: Long): String = formatTimestamp(t)
        @JvmStatic fun formatForLog(t: Long): String = formatTimestamp(t)
        @JvmStatic fun timeToString(t: Long): String = formatTimestamp(t)
        @JvmStatic fun gmtToString(t: Long): String = formatTimestamp(t)
        @JvmStatic fun format(t: Long): String = formatTimestamp(t)

        /** ISO 8601 with a zone offset, e.g. 2024-05-01T10:30:00+02:00. */
        @JvmStatic fun formatIso(t: Long): String = formatUtc(ISO, t)
        @JvmStatic fun parseIso(s: String?): Long = parseUtc(ISO, s)

        /** e.g. "1h 5m 3s"; the hours and minutes only when not zero. */
        @JvmStatic
        fun formatDuration(ms: Long): String {
            val s = ms / 1000
            val h = s / 3600
            val m = s % 3600 / 60
            return (if (h != 0L) "${h}h " else "") + (if (h != 0L || m != 0L) "${m}m " else "") + "${s % 60}s"
        }

        /** The time of day in the current format, e.g. 10:30; null for no time. */
        @JvmStatic
        fun formatTimeLabel(localMs: Long): String? = if (localMs == 0L) null else TimeFormats.getCurrent().formatTimeFull(localMs, false, true)
        @JvmStatic fun clockText(localMs: Long): String = formatTimeLabel(localMs) ?: ""
        @JvmStatic fun dayPartText(localMs: Long): String = clockText(localMs)

        /** e.g. "12 May". */
        @JvmStatic
        fun dateText(localMs: Long): String = "${getDayOfMonth(localMs)} ${LocaleDateNames.getShortMonthNames()[getMonth(localMs)]}"

        @JvmStatic fun monthLabel(month: Int, text: String): String = "${LocaleDateNames.getShortMonthNames()[month]} $text"
    }
}
