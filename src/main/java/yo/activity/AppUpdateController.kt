/*
 * Drives in-app updates through an update service created by the host. startUpdateSession stores a
 * callback and runs a task that fetches update info; on success the listener starts the update
 * flow of the requested type. While a flow runs, a listener on the manager's events reacts to
 * numeric install statuses: it shows a restart dialog, detaches itself, or fails the stored
 * callback. onActivityResult then clears the pending type, info and callback, and for type 1 a
 * cancel restarts the flow with the saved info. It throws if no info is pending, so a flow must
 * have been started first.
 */
package yo.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.widget.Toast
import rs.core.RsError
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.service.Analytics
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.appupdate.AppUpdateManager2
import rs.lib.appupdate.UpdateInfo
import rs.lib.appupdate.UpdateTask
import yo.app.R
import yo.core.AppBuild
import yo.core.StoreType
import yo.host.HostApp
import yo.lib.mp.model.YoModelHelper
import yo.os.resources.AppIcons
import java.util.Locale

class AppUpdateController(private val fragment: MainFragment) {
    /**
     * Info of the flow last started; onActivityResult requires it and reuses it to restart a
     * cancelled type-1 flow.
     */
    private var pendingUpdateInfo: UpdateInfo? = null
    /**
     * Set only by startUpdateSession; the listeners and onActivityResult clear it right after
     * reporting to it.
     */
    private var pendingCallback: ((RsError) -> Unit)? = null
    /**
     * Set by dispose; only showRestartDialog checks it, so a status or task result that arrives
     * after dispose creates no dialog.
     */
    private var disposed = false
    private val updateManager: AppUpdateManager2
    /**
     * -1 means no flow is pending; startUpdateFlow sets it, and the restart button hands it back
     * to the manager.
     */
    private var updateType = -1

    init {
        log("AppUpdateController()")
        HostApp.getAppUpdateManager()
        // The service used for every task, event subscription and flow start in this controller.
        updateManager = HostApp.hostServices.createAppUpdateService()
    }

    /**
     * Reacts to fetched info for an update already under way: availability 11 asks for a restart
     * and availability 3 resumes the flow as type 1. A failed task, or a build for the one
     * excluded store type, ends here silently, and a success without info throws.
     */
    private class UpdateStatusListener(private val task: UpdateTask, private val controller: AppUpdateController) :
        Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (!task.isSuccess || AppBuild.storeType == StoreType.HUAWEI) return
            val info = task.getInfo() ?: throw IllegalStateException("Required value was null.")

            if (info.availability == 11) {
                controller.showRestartDialog()
            }

            if (info.availability == 3) {
                controller.startUpdateFlow(info, 1)
            }
        }
    }

    /**
     * Checks fetched info for a new session. Unless availability is 2 and the info supports the
     * requested type, the stored callback gets an error and is cleared; otherwise the flow starts.
     * A failed task reports nothing, so the callback stays stored.
     */
    private class UpdateSessionListener(
        private val task: UpdateTask,
        private val controller: AppUpdateController,
        private val requestedType: Int
    ) : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (!task.isSuccess) return

            val info = task.getInfo() ?: throw IllegalStateException("Required value was null.")

            if (info.availability != 2) {
                log("AppUpdateController.onInfoTaskSuccess(), App update is not available, availability=" + info.availability)
                val cb =
                    controller.pendingCallback ?: throw IllegalStateException("Required value was null.")
                cb(RsError("error", LocalizedStrings.translate("Error")))
                controller.pendingCallback = null
                return
            }

            if (!info.supportsType(requestedType)) {
                severe("Update type is not allowed, updateType=" + requestedType)
                val cb = controller.pendingCallback ?: throw IllegalStateException("Required value was null.")
                cb(RsError("error", LocalizedStrings.translate("Error")))
                controller.pendingCallback = null
                return
            }
            // For this store type the session stops after the checks, with no flow started and the
            // callback still stored.
            if (AppBuild.storeType == StoreType.HUAWEI) return

            controller.startUpdateFlow(info, requestedType)
        }
    }

    /**
     * The restart button passes the current flow's type back to the manager. Closing the dialog by
     * any means tells the fragment that a native popup is gone.
     */
    private fun showRestartDialog() {
        if (disposed) return
        val builder = AlertDialog.Builder(fragment.requireActivity())
        builder.setMessage(LocalizedStrings.translate("YoWindow update has just been downloaded."))
        builder.setIcon(AppIcons.appIcon)
        val title = LocalizedStrings.translate("Restart").uppercase(Locale.ROOT)
        builder.setPositiveButton(title) { dialog, which -> updateManager.onUpdateResult(updateType) }
        val dialog: Dialog = builder.create()
        dialog.setOnDismissListener {
            fragment.onAfterNativePopupClosed()
        }
        dialog.show()
    }

    /**
     * Type and info are recorded before the activity check so that the install listener and
     * onActivityResult can read them. Without an activity, the callback is told to try again and
     * no listener is added.
     */
    private fun startUpdateFlow(info: UpdateInfo, updateType: Int) {
        log("AppUpdateController.startUpdateFlow(), updateType=$updateType")
        Analytics.sendEvent("app_update_start_flow", null)
        this.updateType = updateType
        pendingUpdateInfo = info
        val activity = fragment.getActivity()
        if (activity == null) {
            pendingCallback?.invoke(RsError("tryAgain", "Try again"))
            return
        }
        // Attached on each flow start; status 20 removes it again.
        updateManager.getEvents().addListener(installStateListener)
        log("Before startUpdateFlowForResult()")
        updateManager.startUpdate(info, updateType, activity, 18)
    }

    /**
     * Marks the controller disposed before cleanup, so any later dialog request returns early.
     */
    fun dispose() {
        disposed = true
        log("AppUpdateController.dispose()")
        updateManager.cleanup()
    }

    /**
     * Events carry a numeric status. For one status a stored callback is told, and it is cleared
     * together with the pending type and info.
     */
    private val installStateListener: ObjectEventListener<Any?> = ObjectEventListener { e ->
        val statusCode = (e as Number).toInt()
        // Any status other than 11, 20 and 5 is ignored. An event that is not a Number throws a
        // ClassCastException at the cast above.
        when (statusCode) {
            11 -> showRestartDialog()
            20 -> updateManager.getEvents().removeListener(installStateListener)
            5 -> {
                pendingCallback?.invoke(RsError("error", LocalizedStrings.translate("Error")))
                pendingCallback = null
                updateType = -1
                pendingUpdateInfo = null
            }
        }
    }

    /**
     * Resumes an update that has already been downloaded or is in progress.
     */
    fun checkForUpdates() {
        // Only a finish callback is set here; UpdateStatusListener then decides from the
        // availability whether to ask for a restart or to resume the flow.
        val task = updateManager.createTask()
        task.onFinishCallback = UpdateStatusListener(task, this)
    }

    /**
     * Type and info are copied into locals before the fields are reset, so the cancel branch can
     * still restart with them. Throws when no flow info is pending.
     */
    fun onActivityResult(resultCode: Int) {
        log("AppUpdateController.onUpdateComplete()")
        val activity = fragment.getActivity()
        updateManager.release()
        val updateType = updateType
        val pendingUpdateInfo = pendingUpdateInfo ?: throw IllegalStateException("Required value was null.")
        this.updateType = -1
        this.pendingUpdateInfo = null
        val pendingCallback = pendingCallback
        // A stored callback always receives an error here, even on RESULT_OK.
        pendingCallback?.invoke(RsError("error", LocalizedStrings.translate("Error")))
        this.pendingCallback = null
        when (resultCode) {
            Activity.RESULT_OK -> {
                log("ok")
                Toast.makeText(activity, "App update complete ok", Toast.LENGTH_LONG).show()
                Analytics.sendEvent("app_update_success", null)
                return
            }

            Activity.RESULT_CANCELED -> {
                log("Activity.RESULT_CANCELED")
                Analytics.sendEvent("app_update_cancelled", null)
                // Example: a type-1 flow that is cancelled calls startUpdateFlow again with the
                // saved info, which sets the fields back. Any other type only gets the error toast
                // below.
                if (updateType == 1) {
                    // Restart the update flow after it was cancelled
                    startUpdateFlow(pendingUpdateInfo, updateType)
                }
            }

            1 -> {
                log("ActivityResult.RESULT_IN_APP_UPDATE_FAILED")
                Analytics.sendEvent("app_update_failed", null)
            }

            else -> log("Unexpected resultCode=$resultCode")
        }

        // Reached by every result except RESULT_OK, including a cancel that restarted the flow.
        Toast.makeText(activity, "App update error, resultCode=" + resultCode, Toast.LENGTH_LONG).show()
    }

    /**
     * Starts an update session of the given type; the callback receives the session result.
     */
    fun startUpdateSession(updateType: Int, callback: (RsError) -> Unit) {
        log("AppUpdateController.startUpdateSession(), updateType=$updateType")
        // Stored before the task starts so that both listeners can report to it. A second call
        // replaces an earlier callback without notifying it.
        pendingCallback = callback
        val task = updateManager.createTask()
        task.onFinishCallback = UpdateSessionListener(task, this, updateType)
        task.start()
    }

    companion object {
        fun showUpdateDialog(fragment: MainFragment) {
            // Without an attached activity no dialog is shown.
            if (fragment.activity == null) return

            val title = LocalizedStrings.translate("Download new version!")
            val message = LocalizedStrings.translate("You need to update YoWindow")
            val builder = AlertDialog.Builder(fragment.activity)
            builder
                .setMessage(message)
                .setCancelable(true)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(title)
                .setPositiveButton(LocalizedStrings.translate("Update"), null)

            // This overrides the earlier setCancelable(true), so back presses and outside taps do
            // not close the dialog.
            builder.setCancelable(false)
            val dialog = builder.create()
            dialog.show()
            // The handler is replaced after show so that the dialog stays open on click
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                YoModelHelper.openStoreRatePage(fragment.requireActivity())
            }
        }
    }
}
