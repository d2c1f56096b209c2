/*
 * Builds an unlock prompt from a chosen layout, filling in title, message, button text and an
 * optional image. Clicking the button or the image runs unlockCallback and then sends the user to
 * the store or the subscription offer, with requestCode passed on to openSubscription. Dismissal
 * runs dismissCallback and then clears both callbacks, so they must be set again for each dialog
 * shown.
 */
package yo.ui.subscription

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import rs.core.system.DeviceInfo
import rs.lib.AppLog
import rs.lib.DeviceProfile
import rs.lib.android.extensions.view.setVisibleOrGone
import yo.os.resources.LayoutIds
import yo.os.resources.Layouts

class UnlockDialog(private val activity: Activity, private val requestCode: Int)  {
    var dismissCallback: (() -> Unit)? = null
    var unlockCallback: (() -> Unit)? = null
    /**
     * Never changed here, so every dismiss clears the callbacks.
     */
    private var resetOnDismiss = true

    fun createDialog (title: CharSequence, message: CharSequence, buttonText: CharSequence, image: Drawable? = null): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = LayoutInflater.from(activity)
        // The alternative layout is used only while DeviceInfo reports logging enabled.
        val view = inflater.inflate(if (!DeviceInfo.isLoggingEnabled()) Layouts.unlockDialog else Layouts.unlockDialogAlternative, null, false)

        val isInPortraitBefore = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        val image1 = view.findViewById<ImageView>(LayoutIds.image)
        // Shown only when an image is given and the activity was in portrait at creation or not in
        // release mode; for example, landscape in release mode hides it.
        image1.setVisibleOrGone(image != null && (isInPortraitBefore || !DeviceInfo.isReleaseMode()))
        if (image != null) {
            image1.setImageDrawable(image)
            // The listener is set even when the image view is hidden.
            image1.setOnClickListener { v-> onImageClicked(v) }

        }

        val unlockButton = view.findViewById<Button>(LayoutIds.unlockButton)
        unlockButton.text = buttonText;
        unlockButton.setOnClickListener { onUnlockClicked(it) }

        view.findViewById<TextView>(LayoutIds.title).text = title
        view.findViewById<TextView>(LayoutIds.message).text = message

        builder.setView(view)
        val dialog = builder.create()
        dialog.setOnDismissListener { v -> onDismissed(v) }
        return dialog
    }

    private fun onImageClicked(view: View) {
        AppLog.logTagged("UnlockDialog", "image clicked")
        unlockCallback?.invoke()
        openStore()
    }

    private fun onUnlockClicked(view: View) {
        AppLog.logTagged("UnlockDialog", "unlock button clicked")
        unlockCallback?.invoke()
        openStore()
    }

    private fun onDismissed(di: DialogInterface) {
        AppLog.logTagged("UnlockDialog", "dismiss")
        // Runs before the reset, so dismissCallback still fires for this dismissal.
        dismissCallback?.invoke()
        if (resetOnDismiss) {
            clearCallbacks()
        }
    }

    private fun openStore() {
        // TV opens the product page with no result; other devices go through openSubscription, so
        // the result reaches this activity with requestCode.
        if (DeviceProfile.isTelevision) {
            SubscriptionNavigator.openUnlimitedStore(activity)
        } else {
            SubscriptionNavigator.openSubscription(activity, 1, requestCode)
        }
    }

    fun clearCallbacks() {
        dismissCallback = null
        unlockCallback = null
    }
}
