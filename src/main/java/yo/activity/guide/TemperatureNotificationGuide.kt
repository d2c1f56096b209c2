/*
 * Warns, through a dialog, that the status-bar temperature option is on but its notification is
 * missing, and opens the matching system settings. canShowReminderGuide gates the guide on that
 * option, the missing notification and build support. createReminderDialogBuilder is public, so
 * another caller can build the same dialog. On dismiss, its Remind Me Later checkbox decides how
 * the offer's launch count is stored, and then the caller's callback runs, which for this guide
 * finishes it.
 */
package yo.activity.guide

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import rs.core.android.AndroidUtil
import rs.core.locale.LocalizedStrings
import yo.app.AndroidWindow
import yo.app.R
import yo.core.AppBuild
import yo.core.options.GeneralOptions
import yo.host.model.options.HostOptions2
import yo.lib.mp.guide.TimedGuide
import yo.lib.mp.window.YoWindow
import yo.os.resources.StringIds

class TemperatureNotificationGuide(host: AndroidGuideController) : TimedGuide(host) {
    companion object {
        fun canShowReminderGuide(): Boolean {
            // All three must hold; any false value skips the reminder.
            return HostOptions2.temperatureInStatusBar.isEnabled &&
                HostOptions2.isTemperatureNotificationMissing &&
                AppBuild.isTemperatureNotificationAvailable()
        }

        /**
         * Opens the channel page only when the app may post notifications but the "prima" channel
         * is off. Otherwise, including when both are on, it opens the app's notification settings.
         */
        private fun onReminderPositiveClick(context: Context, dialog: DialogInterface, which: Int) {
            val notificationsEnabled: Boolean = AndroidUtil.isPermissionGranted(context)
            val channelEnabled: Boolean = AndroidUtil.isNotificationChannelEnabled(context, "prima")
            if (notificationsEnabled) {
                // notifications are allowed, the channel itself may be switched off
                if (channelEnabled) {
                    AndroidUtil.openNotificationSettings(context)
                } else {
                    AndroidUtil.openNotificationChannelSettings(context, "prima")
                }
            } else {
                AndroidUtil.openNotificationSettings(context)
            }
        }

        private fun onReminderDismissListener(box: CheckBox, dismissed: () -> Unit, dialog: DialogInterface) {
            // Checked passes 2 to advanceOfferLaunch and unchecked sets the launch count to -1; in
            // both cases the callback runs only after the option is written.
            if (box.isChecked) {
                GeneralOptions.advanceOfferLaunch("temperatureNotificationMissing", 2)
            } else {
                GeneralOptions.setOfferLaunchCount("temperatureNotificationMissing", -1L)
            }
            dismissed()
        }

        fun createReminderDialogBuilder(context: Context, dismissed: () -> Unit): AlertDialog.Builder {
            val view = View.inflate(context, StringIds.checkboxAlertLayout, null)
            val box = view.findViewById<View>(R.id.alert_checkbox) as CheckBox
            // Checked by default, so dismissing without touching the box takes the
            // advanceOfferLaunch branch.
            box.setChecked(true)
            box.text = LocalizedStrings.translate("Remind Me Later")
            val title = LocalizedStrings.translate("Temperature is gone from the status bar.")
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            val message = (LocalizedStrings.translate("Cause: notifications were disabled for YoWindow.") +
                    "\n                    \n" +
                    LocalizedStrings.translate("Enable notifications to display the temperature."))
            builder.setMessage(message)
            builder.setTitle(title)
            builder.setIcon(yo.lib.mp.model.mp.R.drawable.ic_yowindow_circle)
            builder.setCancelable(true)
            builder.setView(view)
            val openNotificationsSettings = LocalizedStrings.translate("Notification Settings")
            builder.setPositiveButton(
                LocalizedStrings.formatString("Open {0}", openNotificationsSettings)
            ) { dialog, which -> onReminderPositiveClick(context, dialog, which) }
            // Dismiss follows the positive button, a back press or an outside tap alike, so the
            // checkbox choice is stored in every case.
            builder.setOnDismissListener { dialog -> onReminderDismissListener(box, dismissed, dialog) }
            return builder
        }
    }

    private fun showReminderDialog() {
        val window: YoWindow = host.window
        // The cast requires the host window to be an AndroidWindow, whose context0 hosts the
        // dialog.
        val context: Context = (window as AndroidWindow).context0
        val dialog: Dialog = createReminderDialogBuilder(context) { onReminderDismissed() }.create()
        dialog.show()
    }

    private fun onReminderDismissed() {
        finish()
    }

    override fun launch() {
        showReminderDialog()
    }
}
