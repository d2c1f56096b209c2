/*
 * Warns that alarms cannot ring when the app may not schedule exact alarms or its "alarms" service
 * is not allowed. The companion's shouldShowAlarmWarning decides whether the warning is due. It
 * spaces warnings out through the shared GeneralOptions.alarmNotificationDisabledGuide timestamp.
 * When the controller starts the guide, launch stamps that timestamp and shows the dialog from
 * buildAlarmDialog. Any dismissal of the dialog disposes the guide.
 */
package yo.activity.guide

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import androidx.appcompat.app.AlertDialog
import rs.core.android.canScheduleExactAlarms
import rs.core.android.isServiceAllowed
import rs.core.android.openSettings
import rs.core.locale.LocalizedStrings
import rs.core.time.TimeUtil
import yo.alarm.lib.provider.AlarmProvider
import yo.app.R
import yo.core.options.GeneralOptions
import yo.lib.mp.guide.TimedGuide

class AlarmClockGuide(host: AndroidGuideController) : TimedGuide(host) {
    override fun launch() {
        val t0 = TimeUtil.now()
        // Stamping before the dialog opens makes shouldShowAlarmWarning hold back the next warning
        // until a full day has passed.
        GeneralOptions.alarmNotificationDisabledGuide.timestamp = t0

        showAlarmDialog()
    }

    private fun showAlarmDialog() {
        // Throws ClassCastException if host is not an AndroidGuideController, and requireActivity
        // throws if the fragment is not attached.
        val fragment = (host as AndroidGuideController).mainFragment()
        val activity = fragment.requireActivity()
        val builder = buildAlarmDialog(activity, true)
        // Skip, the settings button and a cancel all end in dismissal, so this one listener ends
        // the guide on every path.
        builder.setOnDismissListener { onDialogDismissed() }

        val alert = builder.create()
        alert.show()
    }

    private fun onDialogDismissed() {
        dispose3()
    }

    companion object {

        /**
         * Checks that alarms exist while exact alarms or the alarms service are not allowed.
         */
        fun shouldShowAlarmWarning(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < 29) {
                return false
            }
            val resolver = context.contentResolver
            val alarmList = AlarmProvider.query(resolver, null, null, null)
            if (alarmList.isEmpty()) {
                return false
            }
            val alarmsAreDisabled = !canScheduleExactAlarms(context)
            val serviceAllowed = isServiceAllowed(context, "alarms")
            // Once both exact alarms and the service are allowed, the stamp is reset to 0. If
            // either is lost later, the warning shows at once, because now minus 0 is far above 24
            // h.
            if (!alarmsAreDisabled && serviceAllowed) {
                GeneralOptions.alarmNotificationDisabledGuide.timestamp = 0L
                return false
            }
            val t = TimeUtil.now()
            // A stamp from today returns false. Otherwise a full 24 h (86,400,000 ms) must
            // pass: stamped yesterday 23:00, now 08:00 is 9 h, so false.
            if (TimeUtil.isToday(GeneralOptions.alarmNotificationDisabledGuide.timestamp)) {
                return false
            }
            return t - GeneralOptions.alarmNotificationDisabledGuide.timestamp >= 86400000L
        }

        @JvmStatic
        fun buildAlarmDialog(activity: Activity, showNegativeButton: Boolean): AlertDialog.Builder {
            val title = LocalizedStrings.translate("Alarm Clock")
            val builder = AlertDialog.Builder(activity)
            var message = LocalizedStrings.translate("Alarm Clock is not able to ring.")
            message += " " + LocalizedStrings.translate("Please, enable \"Alarm Clock\" notification")

            builder.setMessage(message).setTitle(title).setIcon(R.drawable.ic_alarm_gray600_24dp).setCancelable(true)
            // An empty handler is enough, because an AlertDialog closes itself when one of its
            // buttons is pressed.
            fun ignoreClick(dialog: DialogInterface, which: Int) {
            }

            if (showNegativeButton) {
                val close = LocalizedStrings.translate("Skip")
                builder.setNegativeButton(close, ::ignoreClick)
            }

            fun openAlarmSettings(dialog: DialogInterface, which: Int) {
                openSettings(activity)
            }

            val positive = LocalizedStrings.formatString("Open {0}", LocalizedStrings.getOptionsLabel())
            builder.setPositiveButton(positive, ::openAlarmSettings)

            return builder
        }
    }

}
