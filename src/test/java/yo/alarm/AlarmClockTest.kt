/*
 * Checks that Alarm.nextAlarmTime skips days on which the alarm does not repeat.
 */
package yo.alarm

import org.junit.Assert.assertEquals
import org.junit.Test
import yo.alarm.lib.provider.Alarm
import java.util.Calendar

class AlarmClockTest {
    @Test
    fun nextAlarmTimeSkipsDaysOffTheAlarm() {
        val alarm = Alarm()
        alarm.hour = 7
        alarm.daysOfWeek = 1 // Mondays
        val now = Calendar.getInstance()
        now.set(2024, Calendar.JANUARY, 1, 8, 0, 0) // a Monday, after 7:00
        val next = alarm.nextAlarmTime(now)
        // Monday 1 January is already past 7:00, so a Monday-only alarm moves a full week ahead,
        // to 8 January.
        assertEquals(8, next.get(Calendar.DAY_OF_MONTH))
        assertEquals(7, next.get(Calendar.HOUR_OF_DAY))
        alarm.daysOfWeek = 0
        // With no repeat days, the next time is simply tomorrow at 7:00, 2 January.
        assertEquals(2, alarm.nextAlarmTime(now).get(Calendar.DAY_OF_MONTH))
    }
}
