/*
 * Guides the user through granting storage access for landscapes. start reports OK at once when
 * landscape storage is already initialized and capture features are off. Otherwise it shows an
 * explanatory dialog whose Next button launches a storage-access intent through the
 * ActivityResultController. The result listener initializes landscape storage with the returned
 * URI and reports OK, or shows the dialog again when the request failed or returned no URI.
 * Cancelling reports CANCELLED at most once per shown dialog. The host fragment is held only
 * weakly, so the wizard does not keep it alive.
 */
package yo.ui

import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference
import rs.core.CoreConfig
import rs.core.android.androidAssert
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.logMessage
import rs.core.util.UiDispatcher
import rs.lib.android.util.IntentUtil
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.os.resources.R

class StoragePermissionWizard(host: Fragment, private val resultController: ActivityResultController) {
    /**
     * Set to false on success. In migration mode the checkbox mirrors it, so unchecking Remind Me
     * Later also turns it off before the result fires.
     */
    var showAgain = true
        private set
    private val hostRef = WeakReference(host)
    /**
     * Fires with OK or CANCELLED each time finish runs.
     */
    @JvmField
    val resultEvent = FunctionSignal<Result>()
    /** resultEvent, under the name the organizer listens on. */
    @JvmField
    val resultSignal: FunctionSignal<Result> = resultEvent
    private lateinit var dialog: AlertDialog
    private lateinit var mode: DataTransferMode
    /**
     * Makes cancel fire CANCELLED at most once per shown dialog; showDialog resets it.
     */
    private var isCancelled = false

    /**
     * Each mode gets its own explanation followed by the same request to grant access at the next
     * step, with single spaces between the parts.
     */
    private fun buildMessage(mode: DataTransferMode): StringBuilder {
        val builder = StringBuilder()
        when (mode) {
            DataTransferMode.SAVE_LANDSCAPE -> with(builder) {
                append(LocalizedStrings.translate("YoWindow needs an access to the Storage to save the landscape."))
                append(" ")
                append(LocalizedStrings.translate("Please grant a permission to access the Storage at the next step."))
            }
            DataTransferMode.MIGRATION -> with(builder) {
                append(LocalizedStrings.translate("The landscapes, that you have made, could be lost.")).append(" ")
                append(LocalizedStrings.translate("YoWindow needs an access to the Storage to preserve the landscapes.")).append(" ")
                append(LocalizedStrings.translate("Please grant a permission to access the Storage at the next step."))
            }
            DataTransferMode.RESTORATION -> with(builder) {
                append(LocalizedStrings.translate("YoWindow needs an access to the Storage to restore the landscapes."))
                        .append(" ")
                append(LocalizedStrings.translate("Please grant a permission to access the Storage at the next step."))
            }
        }
        return builder
    }

    /**
     * value gives each outcome a fixed number: 1 for OK, 2 for CANCELLED.
     */
    enum class Result(val value: Int) {
        OK(1), CANCELLED(2);
    }

    private fun finish(result: Result) {
        logMessage("StoragePermissionWizard", "finish: showAgain=${showAgain}, result=${result}")
        resultEvent.fire(result)
    }

    private val resultListener = object : ObjectEventListener<ActivityResultController.ActivityResult> {
        // A failed result or a missing data URI does not end the wizard. The dialog is shown again
        // so the user can retry or cancel.
        override fun onEvent(items: ActivityResultController.ActivityResult) {
            if (!items.success) {
                showDialog()
                return
            }
            val uri = items.data?.data
            if (uri == null) {
                showDialog()
                return
            }
            // Storage is initialized before finish runs, so OK listeners already find it ready.
            YoStorage.landscapeStorage.initializeWithUri(uri!!.toString())
            showAgain = false
            finish(Result.OK)
        }

    }

    private fun requestPermission() {
        // Registered before launching so the result can reach the listener. If the fragment has
        // been collected, nothing is launched.
        resultController.eventDispatcher.addDynamicListener(resultListener)
        val intent = IntentUtil.createStorageAccessIntent()
        val host = hostRef.get()
        if (host == null) return
        resultController.launchFromFragment(host, intent)
    }


    private fun showDialog() {
        val title = LocalizedStrings.translate("Storage")
        val host = hostRef.get()
        val activity = host?.activity
        androidAssert(activity, "Activity null")
        // With no activity the method returns, so no dialog appears and no result fires from here.
        if (activity == null) return
        val message = buildMessage(mode)
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setIcon(
            R.drawable.storage_dialog_icon
        )
        val view = View.inflate(activity, R.layout.storage_permission_dialog, null)
        builder.setView(view)
        val checkBox = view.findViewById<CheckBox>(R.id.remind_later_checkbox)
        // Only migration shows the Remind Me Later checkbox.
        checkBox.setVisibility(if (mode == DataTransferMode.MIGRATION) View.VISIBLE else View.GONE)
        // Once showAgain is false, the box stays unchecked, with no listener and no label text
        // set.
        if (showAgain) {
            checkBox.isChecked = true
            checkBox.setOnCheckedChangeListener { buttonView, isChecked -> showAgain = checkBox.isChecked }
            checkBox.text = LocalizedStrings.translate("Remind Me Later")
        }
        builder.setCancelable(true)
        builder.setPositiveButton(LocalizedStrings.translate("Next")) { dialog, which ->
            requestPermission()
        }
        // Back presses or outside touches route through cancel, which fires CANCELLED.
        builder.setOnCancelListener { cancel() }
        isCancelled = false
        dialog = builder.create()
        dialog.show()
    }

    fun cancel() {
        logMessage("StoragePermissionWizard", "cancel")
        // When the host calls cancel, dialog.cancel triggers the cancel listener, which calls
        // cancel again. This flag stops that second call from firing a second result. The method
        // needs a dialog shown earlier, since dialog is lateinit.
        if (isCancelled) return
        isCancelled = true
        dialog.cancel()
        finish(Result.CANCELLED)
    }

    fun start(mode: DataTransferMode) {
        // Must run on the UI thread and come before other calls, since it sets the lateinit mode
        // that showDialog and buildMessage read.
        UiDispatcher.assertUi()
        this.mode = mode
        logMessage("StoragePermissionWizard", "start: mode=${mode}")
        val storage = YoStorage.landscapeStorage
        // With capture features on, the dialog is shown even when storage is already initialized.
        if (!CoreConfig.captureFeatures && storage.isInitialized()) {
            logMessage("StoragePermissionWizard", "start: permissions already available")
            showAgain = false
            finish(Result.OK)
            return
        }
        showDialog()
    }
}
