/*
 * Logs every broadcast it receives and, only for the boot-completed action, notifies the host's
 * ongoing service when one exists; other actions do nothing further.
 */
package yo.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import rs.lib.AppLog
import yo.host.HostApp

@Suppress("unused")
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AppLog.logDebugMessage("BootReceiver.onReceive()")

        val action = intent.action
        if (Intent.ACTION_BOOT_COMPLETED == action) {
            HostApp.ongoingService?.onBootCompleted2()
        }
    }
}
