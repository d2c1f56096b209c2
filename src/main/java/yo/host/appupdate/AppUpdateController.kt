/*
 * Bridges Google Play in-app updates to AppUpdateManager2: createTask hands this controller to
 * AppUpdateTask, which fetches update info from the Play manager, and startUpdate launches the
 * Play update flow for that info. While a flow runs, installListener forwards each install status
 * through events. It is registered in startUpdate and unregistered when the launch fails, on
 * cleanup or on release. onUpdateResult calls completeUpdate whatever status it receives.
 */
package yo.host.appupdate

import android.app.Activity
import android.content.IntentSender
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import rs.core.logMessage
import rs.core.service.CrashReporter
import rs.lib.RsSystemContext
import rs.lib.appupdate.AppUpdateManager2
import rs.lib.appupdate.UpdateInfo
import rs.lib.appupdate.UpdateTask

class AppUpdateController(): AppUpdateManager2() {
    private val manager = AppUpdateManagerFactory.create(RsSystemContext.requireInstance().appContext)

    private val installListener = InstallStateUpdatedListener { state ->
        val status = state.installStatus()
        logMessage("GoogleAppUpdate.onStateUpdate(), state.status=$status")
        events.fire(status)
    }

    override fun onUpdateResult(status: Int) {
        manager.completeUpdate()
    }

    override fun cleanup() {
        manager.unregisterListener(installListener)
    }

    override fun createTask(): UpdateTask {
        return AppUpdateTask(this)
    }

    override fun startUpdate(appUpdateInfo: UpdateInfo, type: Int, activity: Activity, requestCode: Int) {
        // Registered before the flow starts, so status changes during the flow reach events.
        manager.registerListener(installListener)
        try {
            // appUpdateInfo must be an AppUpdateInfoWrapper, or the cast throws
            // ClassCastException.
            manager.startUpdateFlowForResult(
                (appUpdateInfo as AppUpdateInfoWrapper).getNativeInfo(),
                type,
                activity,
                requestCode
            )
        } catch (e: IntentSender.SendIntentException) {
            logMessage("Exception...\n$e")
            CrashReporter.recordException(e)
            manager.unregisterListener(installListener)
        }
    }

    override fun release() {
        events.fire(20)
        manager.unregisterListener(installListener)
    }

    fun getAppUpdateManager(): AppUpdateManager {
        return manager
    }
}
