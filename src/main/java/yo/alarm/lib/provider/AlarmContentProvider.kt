/*
 * A content provider over two tables, alarms and instances, whose rows live in the maps of
 * AlarmClockOptions rather than a database. query copies matching entries into a MatrixCursor.
 * insert, update and delete write through AlarmClockOptions and then go through onChanged, which
 * notifies the table uri and, for an alarm, asks AlarmStateManager to update that alarm's
 * instances. Every uri is checked by table, whose first path segment must name one of the two
 * tables. An optional second segment is the row id.
 */
package yo.alarm.lib.provider

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import yo.alarm.lib.AlarmStateManager
import yo.alarm.lib.provider.AlarmsContract.Alarms
import yo.alarm.lib.provider.AlarmsContract.Instances
import yo.host.model.options.AlarmClockOptions

/**
 * Serves the alarms and their instances, which AlarmClockOptions stores. Rows are read whole or by
 * id (content://authority/alarms/7); any selection is refused. A change of an alarm reschedules its
 * instance through AlarmStateManager.
 */
class AlarmContentProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // Any non-null selection throws, so callers filter only by a row id in the uri.
        // selectionArgs, projection and sortOrder are ignored.
        require(selection == null) { "Selection is not supported: $selection" }
        // Also validates the table, so an unknown uri throws before any row is read.
        val id = rowId(uri)
        val cursor: MatrixCursor
        if (table(uri) == Alarms.TABLE) {
            cursor = MatrixCursor(Alarms.COLUMNS)
            // Rows come out in the map's own iteration order, because sortOrder is not applied.
            for (alarm in AlarmClockOptions.alarms.alarms.values) {
                if (id == null || alarm.id == id) {
                    // Values must follow the order of Alarms.COLUMNS, because MatrixCursor matches
                    // them to the columns by position.
                    cursor.addRow(arrayOf<Any?>(alarm.id, alarm.hour, alarm.minutes, alarm.daysOfWeek, toInt(alarm.enabled),
                        toInt(alarm.vibrate), alarm.label, alarm.ringtone, toInt(alarm.deleteAfterUse)))
                }
            }
        } else {
            cursor = MatrixCursor(Instances.COLUMNS)
            for (instance in AlarmClockOptions.alarmInstances.instances.values) {
                if (id == null || instance.id == id) {
                    cursor.addRow(arrayOf<Any?>(instance.id, instance.year, instance.month, instance.day, instance.hour,
                        instance.minutes, instance.label, toInt(instance.vibrate), instance.ringtone, instance.alarmState, instance.alarmId))
                }
            }
        }
        // Ties the cursor to the uri it was queried with, so onChanged's notifyChange on the table
        // uri reaches it.
        cursor.setNotificationUri(requireContext().contentResolver, uri)
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Inserts go to a table uri only. A row uri such as alarms/7 throws.
        require(rowId(uri) == null) { "Insert into a row: $uri" }
        val id: Long
        if (table(uri) == Alarms.TABLE) {
            val alarm = AlarmClockOptions.Alarm()
            // The id is taken from AlarmClockOptions before the values are applied; readAlarm
            // never reads _id, so a caller cannot choose it.
            alarm.id = AlarmClockOptions.nextAlarmId
            // With null values the new row keeps the field defaults of AlarmClockOptions.Alarm.
            values?.let { readAlarm(alarm, it) }
            AlarmClockOptions.addAlarm(alarm)
            id = alarm.id
        } else {
            val instance = AlarmClockOptions.AlarmInstance()
            instance.id = AlarmClockOptions.nextAlarmInstanceId
            values?.let { readInstance(instance, it) }
            AlarmClockOptions.addAlarmInstance(instance)
            id = instance.id
        }
        onChanged(uri, id)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        // Updates need a row uri. A table-wide update throws rather than changing every row.
        val id = requireNotNull(rowId(uri)) { "Update needs a row: $uri" }
        if (table(uri) == Alarms.TABLE) {
            // The maps are keyed by the id as a string. An unknown id returns 0 and notifies
            // nobody.
            val alarm = AlarmClockOptions.alarms.alarms[id.toString()] ?: return 0
            values?.let { readAlarm(alarm, it) }
            AlarmClockOptions.updateAlarm(alarm)
        } else {
            val instance = AlarmClockOptions.alarmInstances.instances[id.toString()] ?: return 0
            values?.let { readInstance(instance, it) }
            // The entry was changed in place; updateAlarmInstance is still called to store it.
            AlarmClockOptions.updateAlarmInstance(instance)
        }
        onChanged(uri, id)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val id = requireNotNull(rowId(uri)) { "Delete needs a row: $uri" }
        val deleted = if (table(uri) == Alarms.TABLE) {
            AlarmClockOptions.deleteAlarm(id)
        } else {
            AlarmClockOptions.deleteAlarmInstance(id)
        }
        // Observers are notified, and instances rescheduled, only when a row was really removed.
        if (!deleted) return 0
        onChanged(uri, id)
        return 1
    }

    /**
     * Notifies the table uri even for a row change, so observers of the whole table see it. Only
     * an alarm change updates instances. An instance change does not touch AlarmStateManager, and
     * this holds after an alarm is deleted too.
     */
    private fun onChanged(uri: Uri, id: Long) {
        val context = requireContext()
        context.contentResolver.notifyChange(tableUri(uri), null)
        if (table(uri) == Alarms.TABLE) {
            AlarmStateManager.updateAlarmInstances(context, id)
        }
    }

    /**
     * Only the first path segment is checked. Anything other than alarms or instances throws
     * IllegalArgumentException.
     */
    private fun table(uri: Uri): String {
        val table = uri.pathSegments.firstOrNull()
        require(table == Alarms.TABLE || table == Instances.TABLE) { "Unknown uri: $uri" }
        // The require above has already excluded null.
        return table!!
    }

    private fun tableUri(uri: Uri): Uri = uri.buildUpon().path(table(uri)).build()

    /**
     * A uri with one segment yields null (whole table). With more segments, parseId reads the last
     * one, so a non-numeric segment throws NumberFormatException. Example: alarms/7 gives 7.
     */
    private fun rowId(uri: Uri): Long? {
        table(uri)
        return if (uri.pathSegments.size > 1) ContentUris.parseId(uri) else null
    }

    private fun toInt(value: Boolean): Int = if (value) 1 else 0

    /**
     * Applies only the keys present, so update works as a partial change and absent columns keep
     * their values. getAsInteger and getAsString give null for a missing or null value, so these
     * fields cannot be cleared to null.
     */
    private fun readAlarm(alarm: AlarmClockOptions.Alarm, values: ContentValues) {
        values.getAsInteger(AlarmsContract.HOUR)?.let { alarm.hour = it }
        values.getAsInteger(AlarmsContract.MINUTES)?.let { alarm.minutes = it }
        values.getAsInteger(Alarms.DAYS_OF_WEEK)?.let { alarm.daysOfWeek = it }
        values.getAsInteger(Alarms.ENABLED)?.let { alarm.enabled = it != 0 }
        values.getAsInteger(AlarmsContract.VIBRATE)?.let { alarm.vibrate = it != 0 }
        values.getAsString(AlarmsContract.LABEL)?.let { alarm.label = it }
        // containsKey is used so that an explicit null ringtone clears it, unlike the other
        // fields.
        if (values.containsKey(AlarmsContract.RINGTONE)) alarm.ringtone = values.getAsString(AlarmsContract.RINGTONE)
        values.getAsInteger(Alarms.DELETE_AFTER_USE)?.let { alarm.deleteAfterUse = it != 0 }
    }

    /**
     * Follows the same partial-update rules as readAlarm: present keys only, and only the ringtone
     * can be set to null.
     */
    private fun readInstance(instance: AlarmClockOptions.AlarmInstance, values: ContentValues) {
        values.getAsInteger(Instances.YEAR)?.let { instance.year = it }
        values.getAsInteger(Instances.MONTH)?.let { instance.month = it }
        values.getAsInteger(Instances.DAY)?.let { instance.day = it }
        values.getAsInteger(AlarmsContract.HOUR)?.let { instance.hour = it }
        values.getAsInteger(AlarmsContract.MINUTES)?.let { instance.minutes = it }
        values.getAsString(AlarmsContract.LABEL)?.let { instance.label = it }
        values.getAsInteger(AlarmsContract.VIBRATE)?.let { instance.vibrate = it != 0 }
        if (values.containsKey(AlarmsContract.RINGTONE)) instance.ringtone = values.getAsString(AlarmsContract.RINGTONE)
        values.getAsInteger(Instances.ALARM_STATE)?.let { instance.alarmState = it }
        // The alarm id is read as a Long to match the alarm ids.
        values.getAsLong(Instances.ALARM_ID)?.let { instance.alarmId = it }
    }
}
