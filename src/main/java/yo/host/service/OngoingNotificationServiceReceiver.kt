/*
 * Retries the ongoing-notification service start by an exact alarm: scheduleAlarm posts a
 * broadcast to this receiver about one second ahead, and onReceive passes a matching action to the
 * manager's onAlarmFired. When exact alarms are not allowed, nothing is scheduled and there is no
 * retry.
 */
package yo.host.service

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import rs.core.p
import rs.lib.android.util.AlarmUtil
import rs.lib.android.util.PendingIntents
import yo.host.HostApp

class OngoingNotificationServiceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        p("OngoingNotificationServiceReceiver", "onReceive: $intent")
        // A null intent, any other action, or a null HostApp.ongoingService all result in nothing
        // happening.
        if (intent == null || ACTION_START_SERVICE != intent.action) return
        HostApp.ongoingService?.onAlarmFired()
    }

    companion object {
        private const val ACTION_START_SERVICE = "yo.host.service.START"

        private const val DELAY_MS = 1000L
        private const val REQUEST_CODE = 42

        fun scheduleAlarm(context: Context) {
            val canScheduleExactAlarms = AlarmUtil.canScheduleExactAlarms2(context)
            p("OngoingNotificationServiceReceiver", "scheduleAlarm: canScheduleExactAlarms=$canScheduleExactAlarms")

            if (!canScheduleExactAlarms) {
                return
            }
            val intent = Intent(context, OngoingNotificationServiceReceiver::class.java)
            intent.setPackage(context.packageName)
            intent.action = ACTION_START_SERVICE
            // FLAG_CANCEL_CURRENT with the fixed request code cancels any earlier matching
            // PendingIntent, so an older scheduled alarm that uses it no longer fires and only the
            // newest one remains.
            val pendingIntent = PendingIntents.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
            val triggerAtMs = System.currentTimeMillis() + DELAY_MS
            AlarmUtil.setExactAlarm(context, triggerAtMs, pendingIntent)
        }
    }
}
