/*
 * A started service that refreshes every widget through the host's widget controller on each start
 * command, asks to be restarted after being killed, and refuses binding.
 */
package yo.widget

import android.app.Service
import android.content.Intent
import android.os.IBinder
import rs.lib.AppLog
import yo.host.HostApp

class WidgetUpdateService : Service() {
    override fun onDestroy() {
        AppLog.logDebugMessage("WidgetUpdateService.onDestroy()")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLog.logDebugMessage("WidgetUpdateService.onStartCommand(), startId=${startId}")
        HostApp.widgetController.refreshAll()
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
