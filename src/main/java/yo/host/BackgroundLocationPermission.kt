/*
 * Guides the user through dialogs toward background location access, then records the outcome as a
 * result code and fires `changes`. On SDK 30 and above, request() first asks for foreground
 * location through showInitialDialog if it is missing, then shows showSettingsDialog, whose button
 * requests ACCESS_BACKGROUND_LOCATION at runtime. Below 30, request() finishes at once if
 * background access is already held; otherwise a rationale dialog requests the required
 * permissions. Dialog listeners are companion functions that take the instance, and the two
 * callback classes continue the flow once the system returns results. setRationale and
 * setReminderEnabled must be called before request(), because the dialogs read those values when
 * they are built.
 */
package yo.host

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import rs.core.Platform
import rs.core.android.AndroidUtil
import rs.core.android.PermissionUtil
import rs.core.event.UnitSignal
import rs.core.locale.LocalizedStrings
import rs.core.system.PermissionHelper
import yo.app.R
import yo.lib.mp.PermissionCallback
import yo.lib.mp.model.YoModel
import yo.lib.permission.PermissionUiController

/**
 * Allows granting background permission that is hidden in the newer SDKs.
 * How it works:
 * - first we show old-style location permission dialog to ensure basic foreground location access is granted
 * - in older SDKs that supports background location access without the need in a separate dialog, we show a rationale dialog
 * - in newer SDKs that requires showing a 3d-party dialog instead of asking for permission automatically, a special content var is shown
 *   to allow the user to open the settings page
 */
@Suppress("UnnecessaryVariable")
class BackgroundLocationPermission(private val permissionUiController: PermissionUiController, private val permissionRequestCode: Int) {
    /**
     * When true, both the rationale and settings dialogs show a pre-checked "Remind Me Later" box
     * that writes into remindLater.
     */
    private var reminderEnabled = false
    private var finished = false
    /**
     * Set only by FullPermissionCallback after foreground location is granted. While it is false,
     * the settings dialog prefixes its message with the rationale.
     */
    private var permissionGranted = false
    private var rationale: String? = null
    /**
     * Code last passed to finish, or 0 before the flow ends. Listeners of `changes` read it
     * through getResultCode.
     */
    private var resultCode = 0
    @JvmField
    var remindLater = true
    @JvmField
    var changes = UnitSignal()

    /**
     * Dialog for the path below SDK 30. "Next" hands the permissions and callback to the
     * controller, and the callback then decides the result, so the button itself does not finish.
     * Back or an outside tap cancels, which finishes with 3.
     */
    private fun showRationaleDialog(permissions: Array<String>, callback: PermissionCallback) {
        val view = View.inflate(activity, R.layout.alert_background_location, null)
        val builder = AlertDialog.Builder(activity)
        val title = LocalizedStrings.translate("Location permission required")
        val message = rationale + " " + LocalizedStrings.translate("To grant location access, choose \"Allow all the time\" at the next step.")
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setCancelable(true)
        builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp)
        builder.setView(view)
        val checkBox = view.findViewById<CheckBox>(R.id.alert_checkbox)
        checkBox.visibility = if (reminderEnabled) View.VISIBLE else View.GONE
        if (reminderEnabled) {
            checkBox.isChecked = true
            checkBox.setOnCheckedChangeListener { button, isChecked -> onRemindCheckedChangeAgain(this, checkBox, button, isChecked) }
            checkBox.text = LocalizedStrings.translate("Remind Me Later")
        }
        val text = view.findViewById<TextView>(R.id.background_info)
        val text1 = buildRationaleText()
        text.text = text1
        val listener = DialogInterface.OnClickListener { dialog, which -> onRationaleNextClicked(this, permissions, callback, dialog, which) }
        builder.setPositiveButton(LocalizedStrings.translate("Next"), listener)
        builder.setOnCancelListener { dialog -> onRationaleCancelled(this, dialog) }
        val alert = builder.create()
        alert.show()
    }

    fun setReminderEnabled(value: Boolean) {
        reminderEnabled = value
    }

    fun setRationale(value: String?) {
        rationale = value
    }

    /**
     * For example, on SDK 33 with foreground location already held, this goes straight to the
     * settings dialog. On SDK 29 with background location held, it finishes with 1 and shows no
     * dialog.
     */
    fun request() {
        if (Build.VERSION.SDK_INT >= 30) {
            if (!PermissionUtil.instance.hasLocationPermission()) {
                showInitialDialog(activity)
            } else {
                showSettingsDialog(activity)
            }
            return
        }
        val activity = activity

        if (PermissionHelper.hasPermission(activity, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            finish(1)
            return
        }

        val requiredPermissions = PermissionUtil.getRequiredPermissions()
        showRationaleDialog(requiredPermissions, object : PermissionCallback() {
            override fun onResult(grantResults: IntArray) {
                // An empty result array finishes with 2 on this path.
                if (grantResults.isEmpty()) {
                    finish(2)
                } else if (PermissionUtil.isPermissionGranted(grantResults) && grantResults[grantResults.size - 1] == 0) {
                    val lm = YoModel.locationManager
                    if (!lm.isGeoLocationEnabled) lm.isGeoLocationEnabled = true
                    finish(1)
                } else {
                    showSettingsAfterDenied(this@BackgroundLocationPermission, getActivityOf(this@BackgroundLocationPermission))
                }
            }
        })
    }

    fun reset() {}

    fun getResultCode(): Int {
        return resultCode
    }

    /**
     * The ads sentence is added only for a free license.
     */
    private fun buildRationaleText(): String {
        var text = LocalizedStrings.translate("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        if (YoModel.licenseManager.isFree) {
            text += " " + LocalizedStrings.translate("This data is also used to support ads.")
        }

        return text
    }

    /**
     * Read from the controller on every access, so each dialog is built on whatever activity the
     * controller holds at that moment.
     */
    private val activity: Activity
        get() = permissionUiController.activity

    /**
     * Foreground step on SDK 30 and above. Skip finishes with 2, cancel finishes with 3, and
     * "Next" requests permissions with FullPermissionCallback.
     */
    private fun showInitialDialog(activity: Activity) {
        val title = LocalizedStrings.translate("Location permission required")
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(LocalizedStrings.translate("Allow YoWindow to access your location"))
        builder.setTitle(title)
        builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp)
        builder.setCancelable(true)
        builder.setNegativeButton(LocalizedStrings.translate("Skip")) { dialog, which -> onInitialSkipClicked(this, dialog, which) }
        val nextButtonLabel = LocalizedStrings.translate("Next")
        // On 31 and above, fine and coarse are both requested, so FullPermissionCallback gets two
        // results. Below that only fine is requested, which gives one result.
        val permissions = if (Build.VERSION.SDK_INT >= 31) arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        builder.setPositiveButton(nextButtonLabel) { dialog, which -> onInitialNextClicked(this, permissions, activity, dialog, which) }
        builder.setOnCancelListener { dialog -> onInitialCancelled(this, dialog) }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Every path of the flow ends here. Listeners see the new resultCode when `changes` fires.
     */
    private fun finish(code: Int) {
        finished = true
        resultCode = code
        changes.fire()
    }

    /**
     * Finishes with 3 as soon as the settings screen opens, without waiting for what the user does
     * there.
     */
    private fun openAppSettings(activity: Activity) {
        val result = AndroidUtil.appSettingsIntent(activity)
        activity.startActivity(result)
        finish(3)
    }

    /**
     * Reached from request() on SDK 30 and above, and from the denied paths of both permission
     * callbacks. Skip finishes with 2 and cancel finishes with 3. The positive button's action
     * depends on the SDK level.
     */
    private fun showSettingsDialog(activity: Activity) {
        val title = LocalizedStrings.translate("Location permission required")
        val enableText = LocalizedStrings.translate("Enable location access in YoWindow system settings.")
        val content = View.inflate(activity, R.layout.alert_background_location, null)
        val builder = AlertDialog.Builder(activity)
        var message = enableText
        // When request() reaches this dialog with foreground already held, permissionGranted is
        // still false, so the rationale is shown there too.
        if (!permissionGranted) message = rationale + " " + message
        var backgroundItemStart = 0
        var backgroundItemEnd = 0
        // False only when this dialog is reached from the denied path below SDK 30.
        val isDeliciousAndroid = Build.VERSION.SDK_INT >= 30
        if (isDeliciousAndroid) {
            val pm = Platform.getContext().packageManager
            val itemLabel = pm.backgroundPermissionOptionLabel
            // The +1 skips the space added below. For example, a 50-character message and an
            // 18-character label give a span from 51 to 69, which covers exactly the label.
            backgroundItemStart = message.length + 1
            backgroundItemEnd = backgroundItemStart + itemLabel.length
            message += " $itemLabel"
        }
        val s = SpannableString(message)
        if (isDeliciousAndroid) {
            s.setSpan(StyleSpan(Typeface.BOLD), backgroundItemStart, backgroundItemEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        builder.setMessage(s)
        builder.setTitle(title)
        builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp)
        builder.setCancelable(true)
        builder.setView(content)
        val text = content.findViewById<TextView>(R.id.background_info)
        val text1 = buildRationaleText()
        text.text = text1
        val checkBox = content.findViewById<CheckBox>(R.id.alert_checkbox)
        checkBox.visibility = if (reminderEnabled) View.VISIBLE else View.GONE
        if (reminderEnabled) {
            checkBox.isChecked = true
            checkBox.setOnCheckedChangeListener { button, isChecked -> onRemindCheckedChange(this, checkBox, button, isChecked) }
            checkBox.text = LocalizedStrings.translate("Remind Me Later")
        }
        builder.setNegativeButton(LocalizedStrings.translate("Skip")) { dialog, which -> onSkipClicked(this, dialog, which) }
        builder.setPositiveButton(LocalizedStrings.formatString("Open {0}", LocalizedStrings.getOptionsLabel()), DialogInterface.OnClickListener { dialog, which -> onOpenSettingsClicked(this, activity, dialog, which) })
        builder.setOnCancelListener { dialog -> onSettingsDialogCancelled(this, dialog) }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Helpers that take the instance explicitly. The dialog listeners and nested callback classes
     * use them to reach private members.
     */
    companion object {
        fun finishWith(permission: BackgroundLocationPermission, code: Int) {
            permission.finish(code)
        }

        fun getActivityOf(permission: BackgroundLocationPermission): Activity {
            return permission.activity
        }

        fun openSettings(permission: BackgroundLocationPermission, activity: Activity) {
            permission.openAppSettings(activity)
        }

        fun showSettingsAfterDenied(permission: BackgroundLocationPermission, activity: Activity) {
            permission.showSettingsDialog(activity)
        }

        fun setGranted(permission: BackgroundLocationPermission, granted: Boolean) {
            permission.permissionGranted = granted
        }

        private fun onRemindCheckedChange(
            permission: BackgroundLocationPermission,
            checkBox: CheckBox,
            button: CompoundButton,
            isChecked: Boolean,
        ) {
            // Reads the checkbox itself rather than the isChecked argument, which carries the same
            // value here.
            permission.remindLater = checkBox.isChecked
        }

        private fun onSkipClicked(permission: BackgroundLocationPermission, dialog: DialogInterface, which: Int) {
            permission.finish(2)
        }

        private fun onOpenSettingsClicked(
            permission: BackgroundLocationPermission,
            activity: Activity,
            dialog: DialogInterface,
            which: Int,
        ) {
            // On 30 and above, asks for background location at runtime and hands the answer to
            // ForegroundPermissionCallback. Below 30, only the settings screen can grant it.
            if (Build.VERSION.SDK_INT >= 30) {
                permission.permissionUiController.requestPermissionsWithCallback(permission.permissionRequestCode, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), ForegroundPermissionCallback(permission, activity))
            } else {
                permission.openAppSettings(activity)
            }
        }

        private fun onSettingsDialogCancelled(permission: BackgroundLocationPermission, dialog: DialogInterface) {
            permission.finish(3)
        }

        private fun onRemindCheckedChangeAgain(
            permission: BackgroundLocationPermission,
            checkBox: CheckBox,
            button: CompoundButton,
            isChecked: Boolean,
        ) {
            permission.remindLater = checkBox.isChecked
        }

        private fun onRationaleNextClicked(
            permission: BackgroundLocationPermission,
            permissions: Array<String>,
            callback: PermissionCallback,
            dialog: DialogInterface,
            which: Int,
        ) {
            permission.permissionUiController.requestPermissionsWithCallback(permission.permissionRequestCode, permissions, callback)
        }

        private fun onRationaleCancelled(permission: BackgroundLocationPermission, dialog: DialogInterface) {
            permission.finish(3)
        }

        private fun onInitialSkipClicked(permission: BackgroundLocationPermission, dialog: DialogInterface, which: Int) {
            permission.finish(2)
        }

        private fun onInitialNextClicked(
            permission: BackgroundLocationPermission,
            permissions: Array<String>,
            activity: Activity,
            dialog: DialogInterface,
            which: Int,
        ) {
            permission.permissionUiController.requestPermissionsWithCallback(permission.permissionRequestCode, permissions, FullPermissionCallback(permission, activity))
        }

        private fun onInitialCancelled(permission: BackgroundLocationPermission, dialog: DialogInterface) {
            permission.finish(3)
        }
    }

    /**
     * Handles the foreground request from showInitialDialog. Geo location is enabled before the
     * result is checked, whatever the outcome. An empty array finishes with 3.
     */
    private class FullPermissionCallback(private val permission: BackgroundLocationPermission, private val activity: Activity) : PermissionCallback() {
        override fun onResult(grantResults: IntArray) {
            val lm = YoModel.locationManager
            if (!lm.isGeoLocationEnabled) lm.isGeoLocationEnabled = true
            if (grantResults.isEmpty()) {
                finishWith(permission, 3)
            } else {
                // && binds tighter than ||, so a denial means one result of -1, or two results
                // that are both -1. A mix such as [-1, 0], where only coarse is granted, counts as
                // granted.
                if (grantResults.size == 1 && grantResults[0] == -1 || grantResults.size == 2 && grantResults[0] == -1 && grantResults[1] == -1) {
                    // Only a full denial of both permissions on 30+ still shows the settings
                    // dialog instead of finishing with 2.
                    if (Build.VERSION.SDK_INT >= 30 && grantResults.size == 2) {
                        showSettingsAfterDenied(permission, activity)
                        return
                    }
                    finishWith(permission, 2)
                    return
                }
                // The flag is set so the settings dialog that follows drops the rationale prefix.
                setGranted(permission, true)
                showSettingsAfterDenied(permission, activity)
            }
        }
    }

    /**
     * Result of the background request. An empty array finishes with 3, a first entry of 0
     * finishes with 1, and anything else opens app settings, which finishes with 3.
     */
    private class ForegroundPermissionCallback(private val permission: BackgroundLocationPermission, private val activity: Activity) : PermissionCallback() {
        override fun onResult(grantResults: IntArray) {
            if (grantResults.isEmpty()) {
                finishWith(permission, 3)
            } else if (grantResults[0] == 0) {
                finishWith(permission, 1)
            } else {
                openSettings(permission, activity)
            }
        }
    }
}
