/*
 * Asks the user to allow exact alarms. launch shows the AlarmDialogs dialog only when
 * canScheduleExactAlarms2 reports no permission, and the dialog's settings action opens the system
 * page for this package. The dialog reference is kept so that disposing the guide dismisses it,
 * and its dismissal in turn disposes the guide.
 */
package yo.activity.guide

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import rs.lib.android.util.AlarmUtil
import yo.alarm.AlarmDialogs
import yo.app.AndroidWindow
import yo.lib.mp.guide.TimedGuide

class ExactAlarmGuide(guideController: AndroidGuideController) : TimedGuide(guideController) {
    private var alertDialog: AlertDialog? = null

    init {
        immediate = true
    }

    override fun launch() {
        val window = host.window as AndroidWindow
        if (AlarmUtil.canScheduleExactAlarms2(window.context0)) {
            return
        }

        showExactAlarmDialog()
    }

    override fun onDisposed() {
        alertDialog?.dismiss()
        alertDialog = null
    }

    private fun showExactAlarmDialog() {
        val window = host.window as AndroidWindow
        val activity: FragmentActivity = window.fragment.requireActivity()
        val alert = AlarmDialogs.buildExactAlarmDialog(
            activity = activity,
            onSettingsRequested = {
                openExactAlarmSettings(activity)
            })

        alert.setOnDismissListener { onDialogDismissed() }
        alertDialog = alert
        alert.show()
    }

    private fun openExactAlarmSettings(activity: FragmentActivity) {
        // ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists from API level 31; below that, check throws
        // IllegalStateException.
        check(Build.VERSION.SDK_INT >= 31)
        // The package: URI points the settings screen at this app's own entry.
        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${activity.packageName}"))
        activity.startActivity(intent)
    }

    private fun onDialogDismissed() {
        dispose3()
    }
}
