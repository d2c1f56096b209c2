/*
 * Runs the exit-confirmation ad shown when the user leaves the app. start() checks license, build,
 * debug and option flags plus a launch-count threshold from remote config. If all of them pass, it
 * arms a one-shot 2000 ms timer that preloads the native ad unless the shared splash ad owner is
 * already loading or holds one. doBuildDialog wires the buttons: image and Tap again to exit call
 * finish(), which tears down the ad view and finishes the activity; Remove ads opens the
 * subscription screen and only dismisses the dialog.
 */
package yo.app.view.ads

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.time.RsTimer
import yo.activity.MainFragment
import yo.app.R
import yo.core.AppBuild
import yo.core.options.GeneralOptions
import yo.core.options.PrefsStore
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.options.DebugOptions
import yo.ui.subscription.SubscriptionNavigator

class ExitAdController(fragment: MainFragment) : AndroidNativePopupAdController(fragment, R.layout.exit_ad_dialog_layout, R.id.frame_placeholder) {
    /**
     * This fires once, 2000 ms after start(), to delay preloading. dispose() stops it if it is
     * still pending.
     */
    private val preloadTimer : RsTimer = RsTimer(2000L, 1)
    init {
        // Unlike the simple popup, this dialog can be cancelled by the back key or an outside tap.
        isDialogCancellable = true
    }

    private fun finish() {
        // The activity is read before teardown and may be null if the fragment is detached, in
        // which case only the dialog is closed.
        val activity = fragment.activity
        isFinishing = true
        // The placeholder is cleared and the native view destroyed before dismissal, so the ad
        // view does not outlive the dialog.
        dialog?.findViewById<ViewGroup>(R.id.frame_placeholder)?.removeAllViews()
        destroyNativeAdView()
        dialog?.dismiss()
        activity?.finish()
    }

    override fun dispose() {
        super.dispose()
        if (preloadTimer.isRunning) {
            preloadTimer.stop()
        }
    }

    override fun doBackPressed() {
        // Back exits the app only when isBackClosing is set; otherwise this override does nothing.
        if (isBackClosing) {
            finish()
        }
    }

    override fun doBuildDialog(dialogView: View): AlertDialog.Builder {
        val remoteConfig = YoModel.remoteConfig
        var hideRemoveButton = remoteConfig.getBoolean("exit_ad_show_again_checkbox")
        val minimalLaunchCount = remoteConfig.getLongParameter("exit_ad_hide_checkbox_launch_count")
        // A low launch count forces the button hidden whatever the remote flag says. For example,
        // with a threshold of 3 and 2 sessions so far, 2 < 3, so the button is hidden.
        if (PrefsStore.activitySessionCount < minimalLaunchCount) {
            hideRemoveButton = true
        }
        val activity = fragment.requireActivity()
        val builder = AlertDialog.Builder(activity)
        dialogView.findViewById<ImageView>(R.id.image_stub).setOnClickListener { finish() }
        var button: Button = dialogView.findViewById(R.id.remove_ads)
        button.text = LocalizedStrings.translate("Remove ads")
        button.visibility = if (YoModel.licenseManager.isTemporaryUnlimitedRu || hideRemoveButton) View.GONE else View.VISIBLE
        // With no listener attached, a hidden button has no action at all.
        if (!hideRemoveButton) {
            button.setOnClickListener {
                SubscriptionNavigator.openSubscription(activity, 0, 23)
                // This only dismisses the dialog and does not finish the activity, so the user
                // stays in the app after going to subscribe.
                dialog?.dismiss()
            }
        }
        button = dialogView.findViewById(R.id.tap_again_to_exit)
        button.text = LocalizedStrings.translate("Tap again to exit")
        button.setOnClickListener { finish() }
        return builder
    }

    fun start() {
        val model = YoModel
        val licenseManager = model.licenseManager
        val remoteConfig = model.remoteConfig
        val exitAdMinimalLaunchCount = remoteConfig.getLongParameter("exit_ad_minimal_launch_count")
        var isExitConfirmationSupported = false
        // Every nested check must pass. For example, a free market build that is not a trial, with
        // splash ads enabled, exit confirmation on, a threshold of 5 and 5 sessions passes, since
        // 5 >= 5; with 4 sessions nothing is scheduled.
        if (licenseManager.isFree || YoModel.billingModel.isTemporaryUnlimitedUser) {
            if (AppBuild.isMarketBuild()) {
                if (!licenseManager.isTrial) {
                    if (!DebugOptions.isSplashAdsDisabled) {
                        if (GeneralOptions.showExitConfirmation) {
                            if (PrefsStore.activitySessionCount >= exitAdMinimalLaunchCount) {
                                isExitConfirmationSupported = true
                            }
                        }
                    }
                }
            }
        }
        // This throws ClassCastException if the shared owner is of another type, even when no
        // preload will be scheduled.
        val adOwner = YoModel.ad.nativeSplashOwner as NativeSplashAdOwner
        if (isExitConfirmationSupported) {
            preloadTimer.tickEvent.once(object : ObjectEventListener<RsTimer> {
                override fun onEvent(value: RsTimer) {
                    // Checking the shared owner avoids a second load when an ad is already loading
                    // or loaded.
                    if (!adOwner.isLoading() && !adOwner.isLoaded()) {
                        loadAd()
                    }
                }

            })
            preloadTimer.start()
        }
    }

}
