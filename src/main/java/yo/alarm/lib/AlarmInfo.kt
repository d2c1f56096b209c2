/*
 * Queries the alarms table through the content resolver and turns each cursor row into an Alarm. A
 * null cursor gives an empty list or null, and use closes every cursor it opens.
 */
package yo.alarm.lib

import android.content.ContentResolver
import yo.alarm.lib.provider.Alarm
import yo.alarm.lib.provider.AlarmsContract

/**
 * Reads the alarms the user set.
 */
object AlarmInfo {
    @JvmStatic
    fun getAlarms(cr: ContentResolver, selection: String?, vararg selectionArgs: String?): List<Alarm> {
        val result = ArrayList<Alarm>()
        cr.query(AlarmsContract.Alarms.CONTENT_URI, AlarmsContract.Alarms.COLUMNS, selection, arrayOf(*selectionArgs), null)?.use { c ->
            while (c.moveToNext()) {
                result.add(Alarm.fromCursor(c))
            }
        }
        return result
    }

    @JvmStatic
    fun findById(cr: ContentResolver, id: Long): Alarm? {
        val uri = android.content.ContentUris.withAppendedId(AlarmsContract.Alarms.CONTENT_URI, id)
        // Looks up one row by the id appended to the table uri. Only the first row is read.
        cr.query(uri, AlarmsContract.Alarms.COLUMNS, null, null, null)?.use { c ->
            if (c.moveToNext()) return Alarm.fromCursor(c)
        }
        return null
    }
}
