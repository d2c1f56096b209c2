package yo.alarm.lib

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * The screen that shows a ringing alarm. The host names its main activity.
 */
object AlarmUi {
    const val ACTION_ALARM_TRIGGERED = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED"

    private var mainActivityClass: Class<out Activity>? = null

    @JvmStatic
    fun setMainActivityClass(value: Class<out Activity>) {
        mainActivityClass = value
    }

    /**
     * The main activity's intent for a ringing alarm instance; MainAlarmController reads "_id".
     */
    fun createAlarmTriggeredIntent(context: Context, instanceId: Long): Intent {
        val activityClass = checkNotNull(mainActivityClass) { "AlarmUi.setMainActivityClass() not called" }
        return Intent(context, activityClass)
            .setAction(ACTION_ALARM_TRIGGERED)
            .putExtra("_id", instanceId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
