/*
 * Shows an alert saying location access was denied, with one positive button labelled from the
 * options label. Pressing that button calls onOpenSettings, which each subclass implements.
 */
package yo.location.ui.mp

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import rs.core.locale.LocalizedStrings

abstract class LocationAccessDialog
/**
 * Shows dialog letting user know that location access was denied.
 */
    (private val context: Context) {
    fun showDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(
            LocalizedStrings.translate("YoWindow was denied location access.") + " " + LocalizedStrings.translate(
                "Enable location access in YoWindow system settings."
            )
        )

        builder.setPositiveButton(LocalizedStrings.formatString("Open {0}", LocalizedStrings.getOptionsLabel())) { di, i -> this.handlePositiveClick(di, i) }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    abstract fun onOpenSettings()

    // The dialog and the button index are ignored; any positive press just forwards to
    // onOpenSettings.
    private fun handlePositiveClick(di: DialogInterface?, i: Int) {
        onOpenSettings()
    }
}
