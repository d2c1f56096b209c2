/*
 * Builds, but doesn't show, the dialog for alarms that can't ring at the exact time. The caller
 * shows it and decides what Settings leads to.
 */
package yo.alarm

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import rs.core.locale.LocalizedStrings
import yo.app.R

object AlarmDialogs {
    /**
     * Asks for the permission to ring at the exact time; "Settings" calls onSettingsRequested.
     */
    fun buildExactAlarmDialog(activity: Activity, onSettingsRequested: () -> Unit): AlertDialog {
        // Cancelable, so Back or a tap outside closes it like Skip, and onSettingsRequested is not
        // called.
        return AlertDialog.Builder(activity)
            .setTitle(LocalizedStrings.translate("Alarm Clock"))
            .setIcon(R.drawable.ic_alarm_gray600_24dp)
            .setMessage(LocalizedStrings.translate("Alarm Clock is not able to ring."))
            .setCancelable(true)
            .setPositiveButton(LocalizedStrings.translate("Settings")) { _, _ -> onSettingsRequested() }
            .setNegativeButton(LocalizedStrings.translate("Skip"), null)
            .create()
    }
}
