/*
 * Removes a posted notification when its broadcast arrives: onReceive logs the call and, when a
 * context is supplied, asks the system NotificationManager to cancel the notification with a fixed
 * id.
 */
package yo.notification.temperatureleap

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import rs.lib.AppLog

/**
 * BroadcastReceiver for canceling temperature-leap notification
 */
class CancelNotificationReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    AppLog.logTagged("CancelTemperatureLeapNotificationReceiver", "onReceive")
    if (context == null) return
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.cancel(33)
  }
}
