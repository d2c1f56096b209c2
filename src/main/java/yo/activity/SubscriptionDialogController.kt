/*
 * Shows a dialog when the billing model reports a pending subscription change. It is a
 * "subscription is over" prompt when nothing unlocks the app, and a thanks message otherwise. The
 * fragment registers and unregisters a listener on the billing model's change signal. A change
 * that arrives while the fragment is enabled stays pending until the next registration or the next
 * checkSubscriptionChange call. Each dialog is bracketed by onBeforeNativeWindowOpen and
 * onAfterNativePopupClosed on the fragment.
 */
package yo.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import rs.core.locale.LocalizedStrings
import rs.core.p
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.mp.R
import yo.os.resources.AppIcons
import yo.ui.subscription.SubscriptionNavigator

/**
 * Handles subscription-related UX for the main fragment.
 *
 * Manages billing model subscription change listeners and shows
 * cancelled/thanks dialogs.
 */
class SubscriptionDialogController(
    private val fragment: MainFragment
) {
    /**
     * The lambda is kept in a field so that remove() gets the same instance that add() received. A
     * newly created lambda would not be equal to it.
     */
    private val subscriptionChangeAction = { handleSubscriptionChange() }

    fun unregisterSubscriptionListener() {
        val billingModel = YoModel.billingModel
        val event = billingModel.onSubscriptionChange
        event.remove(subscriptionChangeAction)
    }

    fun registerSubscriptionListener() {
        YoModel.billingController
        // The pending change is applied right after subscribing, so a change that became pending
        // before registration is still shown.
        val billingModel = YoModel.billingModel
        val event = billingModel.onSubscriptionChange
        event.add(subscriptionChangeAction)
        applyPendingSubscriptionChange()
    }

    /** Applies a pending subscription change unless the fragment is enabled. */
    private fun handleSubscriptionChange() {
        val enabled = fragment.isEnabled
        if (!enabled) {
            applyPendingSubscriptionChange()
        }
    }

    private fun applyPendingSubscriptionChange() {
        val billingModel = YoModel.billingModel
        if (billingModel.isSubscriptionChangePending) {
            // The cancelled dialog appears only when all three are missing: a purchase, temporary
            // unlimited access and a license-key coupon. Any one of them leads to the thanks
            // dialog instead.
            val showCancelled = billingModel.purchase == null && !billingModel.isTemporaryUnlimitedUser && billingModel.licenseKeyCoupon == null
            if (showCancelled) {
                showSubscriptionCancelledDialog()
            } else {
                showSubscriptionThanksDialog()
            }
            // AlertDialog.show() returns at once, so this runs while the dialog is still on
            // screen.
            billingModel.applyPendingSubscriptionChange()
        }
    }

    private fun getActivity(): Activity {
        // requireActivity throws IllegalStateException when the fragment is not attached, so the
        // dialogs need an attached fragment.
        return fragment.requireActivity()
    }

    /**
     * Shown when the subscription is over.
     */
    private fun showSubscriptionCancelledDialog() {
        p("openSubscriptionCancelledResponseDialog(), before native-window open")
        // Paired with onAfterNativePopupClosed() in the dismiss listener. Both buttons also
        // dismiss an AlertDialog, so every path through the dialog reaches that call.
        fragment.onBeforeNativeWindowOpen()
        val builder = AlertDialog.Builder(getActivity())
        // The message is two translated sentences joined with one space. The title below is a
        // fixed literal that is not passed through translate.
        val message = LocalizedStrings.translate("Your subscription is over.") + ' ' + LocalizedStrings.translate("Would you like to subscribe again?")
        builder.setMessage(message)
        builder.setTitle("YoWindow")
        builder.setIcon(AppIcons.appIcon)
        builder.setPositiveButton(LocalizedStrings.translate("Yes"), { d, which -> onCancelledDialogPositive(d, which) })
        builder.setNegativeButton(LocalizedStrings.translate("No"), { d, which -> onCancelledDialogNegative(d, which) })
        builder.setOnDismissListener({ d -> onCancelledDialogDismissed(d) })
        builder.create().show()
    }

    private fun onCancelledDialogPositive(d: DialogInterface?, which: Int) {
        openMainPage()
    }

    private fun onCancelledDialogNegative(d: DialogInterface?, which: Int) {
    }

    private fun onCancelledDialogDismissed(d: DialogInterface?) {
        fragment.onAfterNativePopupClosed()
    }

    private fun openMainPage() {
        // Passes code 0 to the same fragment method that MainScreenController calls with an
        // activity result code.
        fragment.openSettingsFromMenu(0)
    }

    /**
     * Shown when the subscription is activated or the app is temporarily unlocked.
     */
    private fun showSubscriptionThanksDialog() {
        p("openSubscriptionThanksDialog(), before native-window open")
        fragment.onBeforeNativeWindowOpen()
        val builder = AlertDialog.Builder(getActivity())
        val title = LocalizedStrings.translate("YoWindow Unlimited")
        val billingModel = YoModel.billingModel
        // Temporary unlimited users get a fixed message that is not translated. Otherwise
        // trimIndent leaves "Subscription activated.", and the added newline puts one empty line
        // before the thank-you sentences.
        val message = if (billingModel.isTemporaryUnlimitedUser) {
            "Внимание!\nПриложение ВРЕМЕННО разблокировано.\nОчень скоро временный доступ закончится."
        } else {
            """
            ${LocalizedStrings.translate("Subscription activated.")}
            
            """.trimIndent() + "\n" +
                    LocalizedStrings.translate("Thank you for supporting the project.") + ' ' +
                    LocalizedStrings.translate("Enjoy YoWindow with no limitations!") + " :-)"
        }
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setIcon(R.drawable.ic_yowindow_circle)
        builder.setPositiveButton(LocalizedStrings.translate("Next"), { d, which -> onThanksDialogNext(d, which) })
        // For temporary unlimited users, back presses and outside taps do not close the dialog;
        // only the Next button does.
        builder.setCancelable(!billingModel.isTemporaryUnlimitedUser)
        val dialog = builder.create()
        // The listener is set on the built dialog; as in the cancelled dialog, it undoes
        // onBeforeNativeWindowOpen().
        dialog.setOnDismissListener({ d -> onThanksDialogDismissed(d) })
        dialog.show()
    }

    private fun onThanksDialogNext(d: DialogInterface?, which: Int) {
    }

    private fun onThanksDialogDismissed(d: DialogInterface?) {
        fragment.onAfterNativePopupClosed()
    }

    /** Check and apply pending subscription change. */
    fun checkSubscriptionChange() {
        applyPendingSubscriptionChange()
    }

    /** Open subscription screen based on request type. */
    fun showSubscriptionScreen(requestType: Int, frequencyId: Int) {
        SubscriptionNavigator.openSubscriptionFromFragment(fragment, requestType, frequencyId)
    }

    fun requestPurchases2(force: Boolean) {
        YoModel.billingController.requestPurchases(force)
    }
}
