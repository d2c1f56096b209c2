/*
 * Builds and shows three modal dialogs on a given Activity; each is created fresh and shown at
 * once, and no state is kept between calls. Button and cancel events go to lambdas supplied by the
 * caller, so the caller decides what agreeing, declining or cancelling means. Every visible label
 * goes through LocalizedStrings.translate except the warning dialog's fixed "OK".
 */
package yo.weather.ui.mp

import android.app.Activity
import android.app.AlertDialog
import java.util.Locale
import rs.core.locale.LocalizedStrings
import yo.ui.subscription.UnlockDialog

object DialogHelper {

    /**
     * The callback runs only on the positive button; Cancel and back-press just cancel the dialog
     * without telling the caller.
     */
    fun showWarningDialog(
        activity: Activity,
        message: String?,
        agreeCallback: () -> Unit
    ) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        // The title is upper-cased with the device's default locale, so casing follows that
        // locale's rules.
        val title = LocalizedStrings.translate("Warning").uppercase(Locale.getDefault())
        builder.setTitle(title)
        builder.setPositiveButton("OK") { _, _ -> agreeCallback() }
        builder.setNegativeButton(LocalizedStrings.translate("Cancel")) { dialog, _ ->
            dialog.cancel()
        }
        builder.create().show()
    }

    fun showConsentDialog(
        activity: Activity,
        message: String?,
        agreeCallback: () -> Unit,
        disagreeCallback: () -> Unit,
        cancelCallback: () -> Unit
    ) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setPositiveButton(LocalizedStrings.translate("Yes")) { _, _ -> agreeCallback() }
        builder.setNegativeButton(LocalizedStrings.translate("No")) { _, _ -> disagreeCallback() }
        // The cancel listener fires on back-press or an outside touch, not on Yes or No, which
        // dismiss without cancelling; so a button tap never also calls cancelCallback.
        builder.setOnCancelListener { cancelCallback() }
        builder.create().show()
    }

    fun showUnlockDialog(activity: Activity) {
        val unlockDialog = UnlockDialog(activity, -1)
        val dialog = unlockDialog.createDialog(
            LocalizedStrings.translate("Get Full Version"),
            LocalizedStrings.translate("All weather stations available in Full Version of YoWindow"),
            LocalizedStrings.translate("Unlock weather station")
        )
        // The unlock callback captures the dialog built above, so it can only be wired after
        // createDialog returns.
        unlockDialog.unlockCallback = { dialog.dismiss() }
        dialog.show()
    }

}
