package yo.host.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import rs.core.locale.LocalizedStrings

/**
 * Shown when both the free and the unlimited edition are installed: only one may run, so the
 * user is asked to remove the free one, and the screen closes.
 */
object EditionConflictDialog {
    fun create(activity: Activity): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("YoWindow")
        builder.setMessage(LocalizedStrings.translate("Both the free and the full version of YoWindow are installed. Please, uninstall the free version."))
        builder.setPositiveButton(LocalizedStrings.translate("Uninstall")) { _, _ ->
            activity.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:yo.app.free")))
        }
        builder.setNegativeButton(LocalizedStrings.translate("Cancel"), null)
        val dialog = builder.create()
        dialog.setOnDismissListener { activity.finish() }
        return dialog
    }
}
