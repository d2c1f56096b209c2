/*
 * Finds the earliest alarm from AlarmProvider and formats its time as a short weekday plus hour
 * and minute. Returns null when there are no alarms.
 */
package yo.widget.clock.util

import android.content.Context
import android.text.format.DateFormat
import yo.alarm.lib.provider.AlarmProvider
import java.util.Date
import java.util.Locale

object NextAlarmFormatter {
    private fun formatTime(context: Context, millis: Long): String {
        // The device 24-hour setting picks the hour field and whether AM/PM is added.
        val pattern = if (DateFormat.is24HourFormat(context)) {
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE H:mm")
        } else {
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE h:mm a")
        }

        return DateFormat.format(pattern, Date(millis)).toString()
    }

    fun getNextAlarmText(context: Context): String? {
        val state = AlarmProvider.getAlarms(context.contentResolver, null, arrayOfNulls(1))
        // A null or empty result means no alarm text.
        if (state == null || state.size == 0)
            return null

        // the earliest alarm
        var next: AlarmProvider? = null
        for (alarm in state) {
            // Keeps the alarm with the earliest time; on a tie the earlier entry stays.
            if (next == null || alarm.getAlarmTime().before(next.getAlarmTime()))
                next = alarm
        }

        return if (next != null) formatTime(context, next.getAlarmTime().timeInMillis) else null
    }
}
