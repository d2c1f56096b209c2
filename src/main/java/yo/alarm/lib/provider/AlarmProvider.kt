/*
 * One scheduled ringing of an alarm, mirrored from the instances table. The companion reads rows
 * through a ContentResolver, and create builds a new instance from an Alarm and a Calendar. The
 * date and time fields use Calendar's conventions, so getAlarmTime and setAlarmTime convert
 * between them exactly down to the minute. The id is -1 until the instance is read back from the
 * provider.
 */
package yo.alarm.lib.provider

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import yo.alarm.lib.provider.AlarmsContract.Instances
import java.util.Calendar

/**
 * One scheduled ringing of an alarm: the instance row of the alarm provider.
 */
class AlarmProvider {
    @JvmField var id = -1L
    @JvmField var alarmId = -1L
    @JvmField var year = 0
    /**
     * This is Calendar.MONTH, so it counts from 0 (January = 0). toString adds 1 for display.
     */
    @JvmField var month = 0
    @JvmField var day = 0
    @JvmField var hour = 0
    @JvmField var minutes = 0
    @JvmField var label = ""
    @JvmField var vibrate = false
    @JvmField var ringtone: String? = null
    /**
     * New instances start silent. create does not change this.
     */
    @JvmField var alarmState = SILENT_STATE

    /**
     * Meaningful only once id holds a provider id. With the default -1 this names instances/-1.
     */
    val contentUri: Uri
        get() = ContentUris.withAppendedId(Instances.CONTENT_URI, id)

    /**
     * clear() zeroes seconds and milliseconds and every unset field. The result is in the default
     * time zone, so year..minutes are read as local time.
     */
    fun getAlarmTime(): Calendar {
        val time = Calendar.getInstance()
        time.clear()
        time.set(year, month, day, hour, minutes, 0)
        return time
    }

    /**
     * Seconds and milliseconds are dropped. Example: 7:00:45 read back through getAlarmTime
     * becomes 7:00:00.
     */
    fun setAlarmTime(time: Calendar) {
        year = time.get(Calendar.YEAR)
        month = time.get(Calendar.MONTH)
        day = time.get(Calendar.DAY_OF_MONTH)
        hour = time.get(Calendar.HOUR_OF_DAY)
        minutes = time.get(Calendar.MINUTE)
    }

    /**
     * The id is not included. Booleans are written as 1/0, as AlarmContentProvider's readInstance
     * expects.
     */
    fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put(Instances.YEAR, year)
        values.put(Instances.MONTH, month)
        values.put(Instances.DAY, day)
        values.put(AlarmsContract.HOUR, hour)
        values.put(AlarmsContract.MINUTES, minutes)
        values.put(AlarmsContract.LABEL, label)
        values.put(AlarmsContract.VIBRATE, if (vibrate) 1 else 0)
        values.put(AlarmsContract.RINGTONE, ringtone)
        values.put(Instances.ALARM_STATE, alarmState)
        values.put(Instances.ALARM_ID, alarmId)
        return values
    }

    /**
     * Example: month 0, day 5 at 7:3 prints as 2024-1-5 7:3 for year 2024. Minutes are not
     * zero-padded.
     */
    override fun toString(): String = "AlarmInstance(id=$id, alarmId=$alarmId, state=$alarmState, $year-${month + 1}-$day $hour:$minutes)"

    companion object {
        /**
         * The ringtone of an alarm that rings silently.
         */
        @JvmField
        val SILENT_URI: Uri = Uri.EMPTY

        // States of an instance, as AlarmStateManager's state changes carry them.
        const val SILENT_STATE = 0
        const val SNOOZE_STATE = 4
        const val FIRED_STATE = 5
        const val DISMISSED_STATE = 7

        /**
         * Queries the row uri, so at most one row matches. Returns null when none does.
         */
        @JvmStatic
        fun findById(cr: ContentResolver, id: Long): AlarmProvider? {
            val uri = ContentUris.withAppendedId(Instances.CONTENT_URI, id)
            return read(cr.query(uri, Instances.COLUMNS, null, null, null)).firstOrNull()
        }

        /**
         * AlarmContentProvider's query refuses any non-null selection and does not apply
         * sortOrder, so against it only a null selection returns rows.
         */
        @JvmStatic
        fun query(cr: ContentResolver, selection: String?, selectionArgs: Array<String?>?, sortOrder: String?): List<AlarmProvider> {
            return read(cr.query(Instances.CONTENT_URI, Instances.COLUMNS, selection, selectionArgs, sortOrder))
        }

        /**
         * The same as query without a sort order.
         */
        @JvmStatic
        fun getAlarms(cr: ContentResolver, selection: String?, selectionArgs: Array<String?>?): List<AlarmProvider> {
            return query(cr, selection, selectionArgs, null)
        }

        /**
         * A new instance of alarm that rings at time.
         */
        fun create(alarm: Alarm, time: Calendar): AlarmProvider {
            // The id stays -1 and the state stays SILENT_STATE until the instance is stored and
            // read back.
            val instance = AlarmProvider()
            instance.alarmId = alarm.id
            instance.label = alarm.label
            instance.vibrate = alarm.vibrate
            instance.ringtone = alarm.ringtone
            instance.setAlarmTime(time)
            return instance
        }

        /**
         * A null cursor gives an empty list. use closes the cursor even if reading a row throws.
         */
        private fun read(cursor: Cursor?): List<AlarmProvider> {
            val result = ArrayList<AlarmProvider>()
            cursor?.use { c ->
                while (c.moveToNext()) {
                    result.add(fromCursor(c))
                }
            }
            return result
        }

        /**
         * Columns are found by name, so a projection without one of them throws
         * IllegalArgumentException. A null label becomes "".
         */
        private fun fromCursor(c: Cursor): AlarmProvider {
            val instance = AlarmProvider()
            instance.id = c.getLong(c.getColumnIndexOrThrow(AlarmsContract.ID))
            instance.year = c.getInt(c.getColumnIndexOrThrow(Instances.YEAR))
            instance.month = c.getInt(c.getColumnIndexOrThrow(Instances.MONTH))
            instance.day = c.getInt(c.getColumnIndexOrThrow(Instances.DAY))
            instance.hour = c.getInt(c.getColumnIndexOrThrow(AlarmsContract.HOUR))
            instance.minutes = c.getInt(c.getColumnIndexOrThrow(AlarmsContract.MINUTES))
            instance.label = c.getString(c.getColumnIndexOrThrow(AlarmsContract.LABEL)) ?: ""
            instance.vibrate = c.getInt(c.getColumnIndexOrThrow(AlarmsContract.VIBRATE)) != 0
            instance.ringtone = c.getString(c.getColumnIndexOrThrow(AlarmsContract.RINGTONE))
            instance.alarmState = c.getInt(c.getColumnIndexOrThrow(Instances.ALARM_STATE))
            instance.alarmId = c.getLong(c.getColumnIndexOrThrow(Instances.ALARM_ID))
            return instance
        }
    }
}
