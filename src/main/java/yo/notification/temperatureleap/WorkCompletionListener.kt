package yo.notification.temperatureleap

import rs.lib.AppLog

/**
 * Runs when the temperature-leap notification work has finished.
 */
internal class WorkCompletionListener : Runnable {
    override fun run() {
        AppLog.logTagged("temperatureleap.NotificationWorker", "work finished")
    }
}
