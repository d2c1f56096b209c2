/*
 * Builds and shows a fresh dialog on each show() call: Settings opens this app's notification
 * settings screen, Cancel only closes it.
 */
package yo.host.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import rs.core.locale.LocalizedStrings

/**
 * Explains that the system blocks the app's notifications and opens their settings.
 */
class NotificationHelpDialog(private val context: Context) {
    fun show() {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(LocalizedStrings.translate("Notifications are disabled in the system settings."))
        builder.setPositiveButton(LocalizedStrings.translate("Settings")) { _, _ ->
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            // Names the app whose notification page the settings screen should open.
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            context.startActivity(intent)
        }
        builder.setNegativeButton(LocalizedStrings.translate("Cancel"), null)
        builder.show()
    }
}
