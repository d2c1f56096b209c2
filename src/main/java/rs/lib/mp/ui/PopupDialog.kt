/*
 * Builds and shows an AlertDialog from this UiItem's fields each time render runs. The name
 * becomes the title, the description the message, and the optional start and end buttons become
 * the positive and neutral buttons. A button click runs that button's action and dismisses the
 * dialog if dismissOnClick is set. Any dismissal runs the item's own action with this popup, and
 * update hides the last dialog shown.
 */
package rs.lib.mp.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface

class PopupDialog(private val context: Context): UiItem() {
    private var dialog: Dialog? = null

    override fun update() {
        dialog?.hide()
    }

    override fun render() {
        val builder =
                AlertDialog.Builder(context)
                .setTitle(name)
                .setMessage(description)
                .setCancelable(true)

        // Copying start into a local lets the null check smart-cast it for use inside the click
        // lambda.
        val startBtn = start
        if (startBtn != null) {
            builder.setPositiveButton(startBtn.label) { dialog, id ->
                onPositiveClick(startBtn, dialog, id)
            }
        }

        val endBtn = end
        if (endBtn != null) {
            builder.setNeutralButton(endBtn.label) { dialog, id ->
                onNeutralClick(endBtn, dialog, id)
            }
        }
        val d = builder.create()
        d.setOnDismissListener { popup ->
            onDismiss(this, popup)
        }
        // isEnabled decides whether a tap outside cancels the dialog, and a cancel also reaches
        // the dismiss listener.
        d.setCanceledOnTouchOutside(isEnabled)
        d.show()
        // Each render makes a new dialog, and only the latest one is kept for update to hide.
        this.dialog = d
    }

    private fun onDismiss(popup: PopupDialog, di: DialogInterface) {
        // Every dismissal, whether from a button or a cancel, ends here; a null action does
        // nothing.
        popup.action?.invoke(popup)

    }

    private fun onNeutralClick(button: DialogButton, dialog: DialogInterface, which: Int) {
        // The action runs before any dismiss, so it still runs with the dialog open.
        button.action?.invoke()
        if (button.dismissOnClick) {
            dialog.dismiss()
        }
    }

    private fun onPositiveClick(button: DialogButton, dialog: DialogInterface, which: Int) {
        button.action?.invoke()
        if (button.dismissOnClick) {
            dialog.dismiss()
        }
    }
}
