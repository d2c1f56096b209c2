package yo.host.ui

import android.app.AlertDialog
import android.content.Context
import rs.core.App
import rs.core.locale.LocalizedStrings
import yo.lib.mp.window.ui.PromoPanel

/**
 * The guides' promo panel on Android: an alert with the panel's title (buttonText, else caption),
 * its message and summary, a button labelled buttonLabel and a close button.
 * - The button finishes the panel (onFinish); the panel then closes with visible still set.
 * - Close, back or a touch outside hide the panel (visible false, onDismiss) and close it.
 * - execute() takes the panel down from the guide's side (visible false).
 * However it closes, onCancel runs once, when the alert is gone.
 */
class AndroidPromoPanel(private val context: Context) : PromoPanel() {
    private var dialog: AlertDialog? = null

    override fun show() {
        if (dialog != null) return
        val builder = AlertDialog.Builder(context)
        builder.setTitle(buttonText ?: caption)
        val text = StringBuilder()
        message?.let { text.append(it) }
        summary?.let {
            if (text.isNotEmpty()) text.append("\n\n")
            text.append(it)
        }
        if (text.isNotEmpty()) builder.setMessage(text)
        builder.setPositiveButton(buttonLabel) { _, _ -> finish() }
        builder.setNegativeButton(LocalizedStrings.get("Close")) { _, _ -> onUserClose() }
        builder.setOnCancelListener { onUserClose() }
        val dialog = builder.create()
        dialog.setOnShowListener { ready = true }
        dialog.setOnDismissListener { onClosed() }
        this.dialog = dialog
        visible = true
        startTime = App.uptimeMillis()
        dialog.show()
    }

    override fun execute() {
        val dialog = dialog ?: return
        visible = false
        dialog.dismiss()
    }

    private fun onUserClose() {
        visible = false
        onDismiss?.invoke()
    }

    private fun onClosed() {
        if (dialog == null) return
        dialog = null
        cancel()
        visible = false
    }
}
