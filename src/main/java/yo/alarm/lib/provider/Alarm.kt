/*
 * Holds one user-set alarm as plain fields, converts it to and from provider rows, and computes
 * when it next rings. nextAlarmTime first moves to the next hour:minutes strictly after now, then,
 * for a repeating alarm, steps day by day until it reaches a day whose bit is set in daysOfWeek.
 */
package yo.alarm.lib.provider

import android.content.ContentValues
import android.database.Cursor
import yo.alarm.lib.provider.AlarmsContract.Alarms
import java.util.Calendar

/**
 * An alarm the user set: a time of day, repeated on the days of daysOfWeek (bit 0 Monday ... bit 6
 * Sunday) or rung once when it is 0.
 */
class Alarm {
    /**
     * Stays -1 until a row is read by fromCursor; toContentValues never writes it.
     */
    @JvmField var id = -1L
    @JvmField var hour = 0
    @JvmField var minutes = 0
    /**
     * Bit 0 is Monday and bit 6 is Sunday. For example, 0b0011111 is Monday to Friday.
     */
    @JvmField var daysOfWeek = 0
    @JvmField var enabled = false
    @JvmField var vibrate = false
    @JvmField var label = ""
    @JvmField var ringtone: String? = null
    @JvmField var deleteAfterUse = false

    val isRepeating: Boolean
        get() = daysOfWeek != 0

    /**
     * Booleans are stored as 1/0. The id is not written, so the row's id comes from the provider
     * or the uri.
     */
    fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put(Alarms.ENABLED, if (enabled) 1 else 0)
        values.put(AlarmsContract.HOUR, hour)
        values.put(AlarmsContract.MINUTES, minutes)
        values.put(Alarms.DAYS_OF_WEEK, daysOfWeek)
        values.put(AlarmsContract.VIBRATE, if (vibrate) 1 else 0)
        values.put(AlarmsContract.LABEL, label)
        values.put(AlarmsContract.RINGTONE, ringtone)
        values.put(Alarms.DELETE_AFTER_USE, if (deleteAfterUse) 1 else 0)
        return values
    }

    /**
     * The first time after now at hour:minutes on one of the alarm's days. Example: 7:00 on
     * Mondays, asked on Monday 8:00, gives next Monday 7:00.
     */
    fun nextAlarmTime(now: Calendar): Calendar {
        // The alarm time is built from a clone, so the caller's now is not moved.
        val time = now.clone() as Calendar
        time.set(Calendar.HOUR_OF_DAY, hour)
        time.set(Calendar.MINUTE, minutes)
        time.set(Calendar.SECOND, 0)
        time.set(Calendar.MILLISECOND, 0)
        // A time equal to now counts as past. A 7:00 alarm asked at exactly 7:00 moves to
        // tomorrow.
        if (!time.after(now)) {
            time.add(Calendar.DAY_OF_YEAR, 1)
        }
        if (isRepeating) {
            // Example with Mondays only (mask 1), asked on Monday at 8:00: Monday 7:00 is not
            // after now, so time becomes Tuesday (bit 1, not set). It then advances through Sunday
            // (bit 6) to Monday (bit 0) and stops at next Monday 7:00.
            while (daysOfWeek and (1 shl dayBit(time)) == 0) {
                time.add(Calendar.DAY_OF_YEAR, 1)
            }
        }
        return time
    }

    companion object {
        /**
         * Maps Calendar's Sunday=1..Saturday=7 onto Monday=0..Sunday=6. Monday gives (2+5)%7 = 0,
         * and Sunday gives (1+5)%7 = 6.
         */
        private fun dayBit(time: Calendar): Int = (time.get(Calendar.DAY_OF_WEEK) + 5) % 7

        @JvmStatic
        fun fromCursor(c: Cursor): Alarm {
            val alarm = Alarm()
            alarm.id = c.getLong(c.getColumnIndexOrThrow(AlarmsContract.ID))
            alarm.hour = c.getInt(c.getColumnIndexOrThrow(AlarmsContract.HOUR))
            alarm.minutes = c.getInt(c.getColumnIndexOrThrow(AlarmsContract.MINUTES))
            alarm.daysOfWeek = c.getInt(c.getColumnIndexOrThrow(Alarms.DAYS_OF_WEEK))
            alarm.enabled = c.getInt(c.getColumnIndexOrThrow(Alarms.ENABLED)) != 0
            alarm.vibrate = c.getInt(c.getColumnIndexOrThrow(AlarmsContract.VIBRATE)) != 0
            alarm.label = c.getString(c.getColumnIndexOrThrow(AlarmsContract.LABEL)) ?: ""
            alarm.ringtone = c.getString(c.getColumnIndexOrThrow(AlarmsContract.RINGTONE))
            alarm.deleteAfterUse = c.getInt(c.getColumnIndexOrThrow(Alarms.DELETE_AFTER_USE)) != 0
            return alarm
        }
    }
}
