/*
 * Broadcast receiver that cancels this app's notification with id 32 on any received intent; the
 * intent's action and extras are not read.
 */
package yo.notification.rain

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import rs.core.logDebug

class CancelNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        logDebug("CancelNotificationReceiver", "onReceive")
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(32)
    }
}
