/*
 * Posts and removes an ongoing alarm notification under one fixed id, so a later show replaces the
 * earlier one and cancel removes whichever is up. Its Snooze and Dismiss actions are broadcasts
 * built by AlarmStateManager that move the instance to the snooze or dismissed state. After
 * dispose the stored context is null, so show and cancel return at once.
 */
package yo.alarm

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import rs.core.locale.LocalizedStrings
import yo.alarm.lib.AlarmService
import yo.alarm.lib.AlarmStateManager
import yo.alarm.lib.provider.AlarmProvider
import yo.app.R

/**
 * The notification of an alarm shown on the main screen, with snooze and dismiss.
 */
class AlarmNotifier(context: Context) {
    /**
     * The application context is kept so no activity is held. dispose sets it to null.
     */
    private var context: Context? = context.applicationContext

    @android.annotation.SuppressLint("MissingPermission")
    fun show(instance: AlarmProvider) {
        val context = context ?: return
        val time = android.text.format.DateFormat.getTimeFormat(context).format(instance.getAlarmTime().time)
        val notification = NotificationCompat.Builder(context, AlarmService.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_alarm_gray600_24dp)
            .setContentTitle(instance.label.ifEmpty { LocalizedStrings.translate("Alarm Clock") })
            .setContentText(time)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(true)
            .addAction(0, LocalizedStrings.translate("Snooze"),
                stateChange(context, "SNOOZE_NOTIFICATION", instance, AlarmProvider.SNOOZE_STATE))
            .addAction(0, LocalizedStrings.translate("Dismiss"),
                stateChange(context, "DISMISS_NOTIFICATION", instance, AlarmProvider.DISMISSED_STATE))
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    fun cancel() {
        val context = context ?: return
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    fun dispose() {
        context = null
    }

    private fun stateChange(context: Context, tag: String, instance: AlarmProvider, state: Int): PendingIntent {
        val intent = AlarmStateManager.createStateChangeIntent(context, tag, instance, state)
        // The target state is the request code, so Snooze and Dismiss get two distinct pending
        // intents. FLAG_UPDATE_CURRENT refreshes their extras when a newer instance is shown.
        return PendingIntent.getBroadcast(context, state, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    companion object {
        /**
         * Differs from AlarmService's 40, so this notification and the service's foreground one
         * don't replace each other.
         */
        private const val NOTIFICATION_ID = 41
    }
}
