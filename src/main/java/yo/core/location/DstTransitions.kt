/*
 * Returns a millisecond timestamp for a month and day in a given year, picked from a fixed
 * per-year table of two dates, with April 16 as the fallback for years outside the table.
 */
package yo.core.location

import java.util.Calendar
import rs.core.time.CalendarFactory
import rs.core.time.TimeUtil

object DstTransitions {
    /**
     * Indexed by year minus 2018, so the 21 entries cover 2018 through 2038. Each entry holds two
     * dates, and in some entries both dates are the same.
     */
    private val TRANSITIONS = arrayOf(
            DstRange(MonthDay(4, 1), MonthDay(4, 8)),
            DstRange(MonthDay(4, 21), MonthDay(4, 28)),
            DstRange(MonthDay(4, 12), MonthDay(4, 19)),
            DstRange(MonthDay(4, 4), MonthDay(5, 2)),
            DstRange(MonthDay(4, 17), MonthDay(4, 24)),
            DstRange(MonthDay(4, 9), MonthDay(4, 16)),
            DstRange(MonthDay(3, 31), MonthDay(5, 5)),
            DstRange(MonthDay(4, 20), MonthDay(4, 20)),
            DstRange(MonthDay(4, 5), MonthDay(4, 12)),
            DstRange(MonthDay(3, 28), MonthDay(5, 2)),
            DstRange(MonthDay(4, 16), MonthDay(4, 16)),
            DstRange(MonthDay(4, 1), MonthDay(4, 8)),
            DstRange(MonthDay(4, 21), MonthDay(4, 28)),
            DstRange(MonthDay(4, 13), MonthDay(4, 13)),
            DstRange(MonthDay(3, 28), MonthDay(5, 2)),
            DstRange(MonthDay(4, 17), MonthDay(4, 24)),
            DstRange(MonthDay(4, 9), MonthDay(4, 9)),
            DstRange(MonthDay(3, 25), MonthDay(4, 29)),
            DstRange(MonthDay(4, 13), MonthDay(4, 20)),
            DstRange(MonthDay(4, 5), MonthDay(4, 5)),
            DstRange(MonthDay(4, 25), MonthDay(4, 25))
    )


    /**
     * Only the year, month and day-of-month fields are set, and every other calendar field keeps
     * what newCalendar gave. For example, year 2020 gives offset 2 and the entry (4/12, 4/19), and
     * armenia true takes the first date, April 12.
     */
    fun getTransitionMillis(year: Int, armenia: Boolean): Long {
        val h0 = CalendarFactory.newCalendar()
        h0.setField(Calendar.YEAR, year)
        val _now = CalendarFactory.newCalendar()
        _now.clear()
        _now.timeMs = TimeUtil.now()
        // the table starts with 2018
        val offset = year - 2018
        if (offset >= 0 && offset <= TRANSITIONS.size - 1) {
            val range = TRANSITIONS[offset]
            val monthDay = if (armenia) range.west else range.east
            // MonthDay months are 1-based while Calendar.MONTH is 0-based, so April 12 is set as
            // month 3, day 12.
            h0.setField(Calendar.MONTH, monthDay.month - 1)
            h0.setField(Calendar.DAY_OF_MONTH, monthDay.day)
            return h0.timeMs
        }
        // Month 3 is April in Calendar's 0-based months.
        h0.setField(Calendar.MONTH, 3)
        h0.setField(Calendar.DAY_OF_MONTH, 16)
        return h0.timeMs
    }

    private class MonthDay(val month: Int, val day: Int)


    private class DstRange(val west: MonthDay, val east: MonthDay)
}
