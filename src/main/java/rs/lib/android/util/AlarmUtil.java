/*
 * Wraps AlarmManager so alarms are scheduled by API level. canScheduleExactAlarms2 asks the system
 * about exact alarms only on API 31 and above, and answers true below that. setAlarmWhileIdle uses
 * an inexact alarm that may fire while idle on API 31 and above, and falls back to setExactAlarm
 * below. Exact scheduling is therefore only requested on older releases or by calling
 * setExactAlarm directly.
 */
package rs.lib.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public abstract class AlarmUtil {
    public static final boolean canScheduleExactAlarms2(Context context) {
        if (Build.VERSION.SDK_INT >= 31) {
            return ((AlarmManager) context.getSystemService("alarm")).canScheduleExactAlarms();
        }
        return true;
    }

    /**
     * Type 0 is AlarmManager.RTC_WAKEUP, so triggerAtMillis is wall-clock time in milliseconds
     * since the epoch.
     */
    public static final void setExactAlarm(Context context, long triggerAtMillis, PendingIntent pendingIntent) {
        ((AlarmManager) context.getSystemService("alarm")).setExactAndAllowWhileIdle(0, triggerAtMillis, pendingIntent);
    }

    public static final void setAlarmWhileIdle(Context context, long triggerAtMillis, PendingIntent operation) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
        if (Build.VERSION.SDK_INT >= 31) {
            alarmManager.setAndAllowWhileIdle(0, triggerAtMillis, operation);
        } else {
            setExactAlarm(context, triggerAtMillis, operation);
        }
    }
}
