/*
 * Shows a one-off promo panel offering a RuStore subscription. launch builds the panel from the
 * window's native UI and wires its finish action to the subscription screen. Its cancel action
 * goes to markOfferSeen. launch then shows the panel and keeps the reference, so onDisposed can
 * call begin on it.
 */
package yo.activity.guide

import android.text.SpannableStringBuilder
import rs.core.service.Analytics
import yo.activity.MainFragment
import yo.core.options.GeneralOptions
import yo.lib.mp.guide.TimedGuide
import yo.lib.mp.window.ui.PromoPanel
import yo.ui.subscription.SubscriptionNavigator

class RuStoreSubscriptionGuide(guideController: AndroidGuideController) : TimedGuide(guideController) {
    private var offerDialog: PromoPanel? = null

    init {
        immediate = true
    }

    override fun launch() {
        val host = this.host as AndroidGuideController
        val fragment = host.mainFragment()
        // Throws ClassCastException above if host is not an AndroidGuideController.
        val dialog = this.host.window.nativeUi.createLayout()
        dialog.buttonText = "\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u043d\u0430 YoWindow \u0432 RuStore \u0437\u0430\u0440\u0430\u0431\u043e\u0442\u0430\u043b\u0430"
        val text = SpannableStringBuilder("\u0411\u0435\u0437 \u0440\u0435\u043a\u043b\u0430\u043c\u044b. \u0411\u0435\u0437 \u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u043d\u0438\u0439.")
        dialog.message = text
        dialog.buttonLabel = "\u041f\u043e\u0434\u043f\u0438\u0441\u0430\u0442\u044c\u0441\u044f"
        dialog.featureId = "all_landscapes_available"
        // Finishing opens the subscription screen through the fragment; requireContext throws if
        // the fragment is no longer attached by then.
        dialog.onFinish = {
            openSubscription(fragment)
        }
        dialog.onCancel = {
            markOfferSeen(dialog)
        }
        dialog.show()
        offerDialog = dialog
    }

    override fun onDisposed() {
        offerDialog?.begin()
    }

    private fun openSubscription(fragment: MainFragment) {
        val activity = fragment.requireContext()
        val intent = SubscriptionNavigator.getSubscriptionIntent(activity, 0)
        fragment.startActivity(intent)
    }

    private fun markOfferSeen(dialog: PromoPanel) {
        // The offer counts as seen only if isTimedOut is true when the panel is cancelled. In that
        // case the analytics event is sent and ruSubscriptionOffered is set, and otherwise nothing
        // is recorded.
        if (dialog.isTimedOut()) {
            Analytics.sendEvent("ru_subscription_offer_seen", null)
            GeneralOptions.ruSubscriptionOffered = true
        }
    }
}
