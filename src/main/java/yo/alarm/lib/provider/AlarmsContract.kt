/*
 * Names the two tables of the alarm provider, their column keys, and their content uris. The
 * shared columns at the top belong to both tables. Each COLUMNS array fixes the cursor column
 * order that AlarmContentProvider's query fills by position.
 */
package yo.alarm.lib.provider

import android.net.Uri

/**
 * The provider's tables: alarms (what the user set) and instances (the next time each enabled alarm
 * rings). Column names are the keys AlarmClockOptions stores.
 */
object AlarmsContract {
    /**
     * The row id column of both tables. Alarm and AlarmProvider read it in fromCursor.
     */
    const val ID = "_id"
    const val HOUR = "hour"
    const val MINUTES = "minutes"
    const val LABEL = "label"
    const val VIBRATE = "vibrate"
    const val RINGTONE = "ringtone"

    object Alarms {
        const val TABLE = "alarms"
        const val DAYS_OF_WEEK = "daysofweek"
        const val ENABLED = "enabled"
        const val DELETE_AFTER_USE = "delete_after_use"

        /**
         * The order must match the values AlarmContentProvider.query passes to addRow for an
         * alarm.
         */
        @JvmField
        val COLUMNS = arrayOf(ID, HOUR, MINUTES, DAYS_OF_WEEK, ENABLED, VIBRATE, LABEL, RINGTONE, DELETE_AFTER_USE)

        /**
         * Rebuilt on every read from the current authority. It throws IllegalStateException until
         * AlarmProviderContract.setAuthority has been called.
         */
        @JvmStatic
        val CONTENT_URI: Uri
            get() = AlarmProviderContract.tableUri(TABLE)
    }

    object Instances {
        const val TABLE = "instances"
        const val YEAR = "year"
        const val MONTH = "month"
        const val DAY = "day"
        const val ALARM_STATE = "alarm_state"
        const val ALARM_ID = "alarm_id"

        /**
         * The order must match AlarmContentProvider's instance rows, with alarm_id last.
         */
        @JvmField
        val COLUMNS = arrayOf(ID, YEAR, MONTH, DAY, HOUR, MINUTES, LABEL, VIBRATE, RINGTONE, ALARM_STATE, ALARM_ID)

        /**
         * Like Alarms.CONTENT_URI, this needs the authority to be set first.
         */
        @JvmStatic
        val CONTENT_URI: Uri
            get() = AlarmProviderContract.tableUri(TABLE)
    }
}
