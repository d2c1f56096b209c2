/*
 * Shows a dialog telling temporary unlimited users that payment is available again, and offers the
 * subscription screen. shouldShowPaymentGuide allows it at most once per interval, and only while
 * the build, the billing state and a remote-config flag agree. launch keeps a countdown in
 * GeneralOptions.paymentIsBackSoonRu, starting at 7 and dropping by one on each later launch. When
 * the countdown reaches zero, launch clears the temporary unlock. The dialog title depends on that
 * countdown, and dismissing the dialog in any way finishes the guide.
 */
package yo.activity.guide

import android.content.DialogInterface
import android.text.SpannableStringBuilder
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import rs.core.App
import rs.core.CoreConfig
import rs.core.locale.LocalizedStrings
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.core.time.TimeUtil
import yo.core.AppBuild
import yo.core.options.GeneralOptions
import yo.lib.mp.guide.TimedGuide
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.mp.R
import yo.ui.subscription.SubscriptionNavigator

class PaymentIsBackGuide(host: AndroidGuideController) : TimedGuide(host) {
    companion object {
        /**
         * Minimum gap between showings: 10 seconds in debug builds, 86,400,000 ms (24 hours)
         * otherwise.
         */
        private val INTERVAL = if (CoreConfig.isDebug) 10000L else 86400000L

        fun getInterval(): Long {
            return INTERVAL
        }
        fun shouldShowPaymentGuide(): Boolean {
            if (!AppBuild.isRuPaymentAvailable()) return false
            if (!YoModel.billingModel.isTemporaryUnlimitedUser || YoModel.licenseManager.isTemporaryUnlimitedUnableToPayRu) {
                return false
            }
            val now = TimeUtil.now()
            val lastShowTime = GeneralOptions.paymentIsBackSoonRu.timestamp
            // An undefined timestamp means the dialog was never shown, so it passes. For example,
            // a dialog shown at T and checked at T + 3,600,000 in release gives 3,600,000 <
            // 86,400,000, so this returns false.
            if (!TimeUtil.isUndefined(lastShowTime) && (now - lastShowTime < getInterval())) return false
            val remoteConfig = YoModel.remoteConfig
            // The billing state is checked again through the billing controller's model, together
            // with the remote flag payment_is_back_ru.
            return YoModel.billingController.model.isTemporaryUnlimitedUser &&
                remoteConfig.getBoolean("payment_is_back_ru")
        }

        private fun onPaymentClick(controller: AndroidGuideController, dialog: DialogInterface, which: Int) {
            val activity: FragmentActivity = controller.mainFragment().requireActivity()
            SubscriptionNavigator.openSubscription(activity, 0, 23)
        }

        /**
         * Bound to dismiss, so it runs after the positive button as well as after a back press or
         * outside tap, ending the guide in every case.
         */
        private fun onPaymentDialogDismissed(guide: PaymentIsBackGuide, dialog: DialogInterface) {
            guide.finish()
        }
    }

    private var lastShownTime = 0L

    /**
     * True only after launch has run at least twice and counted down to zero or below.
     */
    private val isCountdownExpired: Boolean
        get() {
            val options = GeneralOptions
            return (options.paymentIsBackSoonRu.countdown <= 0 &&
                !TimeUtil.isUndefined(options.paymentIsBackSoonRu.timestamp))
        }

    private fun showPaymentDialog() {
        Analytics.sendEvent("warn_payment_is_back_ru", null)

        val controller: AndroidGuideController = host as AndroidGuideController
        var title = ""
        // launch updates the countdown before calling this, so the eighth launch, where the
        // countdown first reaches 0, already gets the expired title.
        if (isCountdownExpired) {
            title = "ВРЕМЕННЫЙ доступ ко всем функциям завершен"
        } else {
            title = "Бесплатный период заканчивается"
        }
        val builder = AlertDialog.Builder(controller.mainFragment().requireActivity())
        val message = "\nВозможность оплаты вернулась. \n\nОформите подписку сейчас и пользуйтесь YoWindow без ограничений.\n\nСпасибо за поддержку проекта!\n"
        val ss = SpannableStringBuilder()
        ss.append(message)
        builder.setTitle(title)
        builder.setMessage(ss)
        builder.setIcon(R.drawable.ic_yowindow_circle)
        builder.setCancelable(true)
        builder.setPositiveButton(LocalizedStrings.translate("Next")) { dialog, which -> onPaymentClick(controller, dialog, which) }
        builder.setOnDismissListener { dialog -> onPaymentDialogDismissed(this, dialog) }
        val dialog = builder.create()
        lastShownTime = App.elapsedTimeMs()
        dialog.show()
    }

    override fun launch() {
        val now = TimeUtil.now()
        val generalOptions = GeneralOptions
        // On the first launch the countdown starts at 7; later launches decrement it, so launches
        // 2 through 8 take it from 6 down to 0.
        if (TimeUtil.isUndefined(generalOptions.paymentIsBackSoonRu.timestamp)) {
            generalOptions.paymentIsBackSoonRu.countdown = 7
        } else {
            generalOptions.paymentIsBackSoonRu.countdown--
            if (generalOptions.paymentIsBackSoonRu.countdown <= 0) {
                // Reaching 0 ends the temporary unlock, but the dialog is still shown.
                YoModel.billingController.model.isTemporaryUnlocked = false
            }
            // Values below 0 come from launches after the unlock has already ended; they are
            // reported and the dialog still shows.
            if (generalOptions.paymentIsBackSoonRu.countdown < 0) {
                val report = IllegalStateException("paymentIsBackSoonRuGuide.countdown < 0")
                CrashReporter.recordException(report)
            }
        }
        // Stored before showing so that shouldShowPaymentGuide measures the interval from this
        // launch.
        generalOptions.paymentIsBackSoonRu.timestamp = now
        showPaymentDialog()
    }
}
