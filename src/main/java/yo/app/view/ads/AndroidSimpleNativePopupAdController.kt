/*
 * Sets up a non-cancellable native ad popup whose dialog has three close paths: tapping the image,
 * tapping Skip, or tapping Remove ads, which opens the subscription screen first.
 */
package yo.app.view.ads

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import rs.core.locale.LocalizedStrings
import yo.activity.MainFragment
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.ui.subscription.SubscriptionNavigator

class AndroidSimpleNativePopupAdController(fragment: MainFragment) : AndroidNativePopupAdController(fragment, R.layout.native_interstitial_dialog_layout, R.id.frame_placeholder) {
    init {
        // The back key and outside taps cannot dismiss this popup, so the user must use one of the
        // buttons wired below.
        isDialogCancellable = false
    }

    private fun close() {
        dialog?.dismiss()
    }

    override fun doBuildDialog(dialogView: View): AlertDialog.Builder {
        val activity = fragment.requireActivity()
        val builder = AlertDialog.Builder(activity)
        dialogView.findViewById<ImageView>(R.id.image_stub).setOnClickListener { close() }

        var button: Button = dialogView.findViewById(R.id.remove_ads)
        button.text = LocalizedStrings.translate("Remove ads")
        // Remove ads is hidden only for temporary unlimited RU licenses.
        button.visibility = if (YoModel.licenseManager.isTemporaryUnlimitedRu) View.GONE else View.VISIBLE
        button.setOnClickListener {
            // The subscription screen is opened before the popup is dismissed, so the activity is
            // still valid for navigation.
            SubscriptionNavigator.openSubscription(activity, 0, 23)
            close()
        }

        button = dialogView.findViewById<Button>(R.id.close_ad)
        button.text = LocalizedStrings.translate("Skip")
        button.setOnClickListener { close() }
        return builder
    }
}
