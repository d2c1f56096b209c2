/*
 * Shows a native ad inside an AlertDialog whose layout and builder come from a subclass. The
 * shared YoModel.ad.nativeSplashOwner loads the ad and announces results through onLoadFinish.
 * openDialog inflates the layout and wires the dismiss and key handlers. It then places an already
 * loaded ad into the placeholder, or starts a load and lets onAdLoadFinish place the ad when it
 * arrives. While an ad is shown, onOrientationChange is subscribed to the fragment's resume event
 * so the ad can be rebuilt. Dismissing the dialog unhooks everything and preloads the next ad,
 * unless dispose has set isFinishing.
 */
package yo.app.view.ads

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.logMessage
import rs.core.system.DeviceInfo
import rs.lib.AppLog
import rs.lib.ad.AdFactory
import rs.lib.ad.NativeAd2
import rs.lib.ad.NativeAdView2
import rs.lib.mp.ad.AdLoadEvent
import yo.activity.MainFragment
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.NativePopupAdController

abstract class AndroidNativePopupAdController(
    protected var fragment: MainFragment,
    private val dialogLayoutId: Int,
    val adPlaceholderId: Int
) : NativePopupAdController() {

    /**
     * Set by openDialog and cleared on dismiss or dispose; showAd() and onOrientationChange do
     * nothing while it is null.
     */
    protected var dialog: AlertDialog? = null
    /**
     * Set only by dispose. It stops late load events from showing an ad and stops the dismiss
     * handler from reloading. Nothing here resets it.
     */
    protected var isFinishing = false
    private var nativeAd: NativeAd2? = null
    private var nativeAdView: NativeAdView2? = null

    /**
     * Applied by openDialog through setCancelable, so it must be set before the dialog opens.
     */
    protected var isDialogCancellable = true

    /**
     * Read by doBackPressed; when false, the back key is consumed without closing the dialog.
     */
    protected var isBackClosing = true

    private val onOrientationChange: Function0<Unit> = {
        if (dialog != null) {
            handleOrientationChange()
        }
    }

    private val onAdLoadFinish: ObjectEventListener<AdLoadEvent> = object : ObjectEventListener<AdLoadEvent> {
        override fun onEvent(value: AdLoadEvent) {
            AppLog.logDebugMessage("NativeScreenOwner, onAdLoadFinish()")
            if (isFinishing) {
                return
            }
            // Only an event whose errorCode is -1 goes on to show the ad.
            if (value.errorCode != -1) {
                return
            }
            if (nativeAdView != null) {
                // ad is already shown
                return
            }
            showAd()
        }
    }

    private fun handleOrientationChange() {
        // The ad is rebuilt on resume only in release mode.
        if (!DeviceInfo.isReleaseMode()) {
            return
        }
        showAd()
    }

    /**
     * Destroys the current ad view and clears the reference, so a rebuilt ad never leaves the old
     * one alive.
     */
    protected fun destroyNativeAdView() {
        val value = nativeAdView
        if (value != null) {
            value.destroy()
            nativeAdView = null
        }
    }

    private fun populateUnifiedNativeAdView(adView: NativeAdView2, ad: NativeAd2) {
        // Views that carry their own media bind the whole ad and skip the manual field filling
        // below.
        if (adView.hasMedia()) {
            adView.bindAd(ad)
            return
        }
        if (adView.headlineView != null) {
            var s = LocalizedStrings.translate("Advertising")
            // If translate returns the key unchanged, the short "Ad" is used; a store "X" then
            // gives the headline "X Ad".
            if ("Advertising" == s) {
                s = "Ad"
            }
            if (ad.store != null) {
                s = ad.store + " " + s
            }
            adView.headlineView?.text = s
        }
        adView.titleView.text = ad.headline2
        adView.bodyView.text = ad.body
        var callToAction = ad.callToAction
        logMessage("ctaText=\"$callToAction\"")
        callToAction =
            if ("" == callToAction) LocalizedStrings.translate("Open") else callToAction
        adView.callToActionView.text = callToAction
        val icon = ad.icon
        val drawable = icon?.getDrawable()
        if (drawable == null) {
            adView.iconView.visibility = View.GONE
        } else {
            adView.iconView.setImageDrawable(drawable)
            adView.iconView.visibility = View.VISIBLE
        }
        val price = ad.price
        if (price == null) {
            adView.priceView?.visibility = View.GONE
        } else {
            adView.priceView?.visibility = View.VISIBLE
            adView.priceView?.text = price
        }
        val starRating = ad.starRating2
        // Both a missing rating and a rating of exactly 0.0 hide the stars.
        if (starRating == null || starRating == 0.0) {
            adView.starRatingView.visibility = View.GONE
        } else {
            adView.starRatingView.rating = starRating.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }
        // A value of 0 hides the advertiser view; any other value is shown as its number.
        if (ad.adChoicesPlacement == 0) {
            adView.advertiserView?.visibility = View.GONE
        } else {
            adView.advertiserView?.text = ad.adChoicesPlacement.toString()
            adView.advertiserView?.visibility = View.VISIBLE
        }
        if (ad.extras == null) {
            adView.mediaView?.visibility = View.GONE
        } else {
            (adView.mediaView as TextView?)?.text = ad.extras?.toString()
            adView.mediaView?.visibility = View.VISIBLE
        }
        adView.populateAd(ad)
    }

    /**
     * Only acts while a dialog is open. It clears the placeholder, unhooks the listeners and sets
     * isFinishing, but it never dismisses the dialog itself.
     */
    override fun dispose() {
        val dialog = dialog
        if (dialog != null) {
            dialog.findViewById<ViewGroup>(adPlaceholderId).removeAllViews()
            val nativeSplashOwner = YoModel.ad.nativeSplashOwner!!
            nativeSplashOwner.onLoadFinish.removeListener(onAdLoadFinish)
            if (fragment.onResumeEvent.isSubscribed(onOrientationChange)) {
                fragment.onResumeEvent.remove(onOrientationChange)
            }
            isFinishing = true
            this.dialog = null
        }
    }

    protected open fun doBackPressed() {
        if (isBackClosing) {
            dialog?.dismiss()
        }
    }

    override fun openDialog(onClosed: (() -> Unit)?) {
        val dialogView = View.inflate(fragment.activity, dialogLayoutId, null)
        val dialogBuilder = doBuildDialog(dialogView)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(isDialogCancellable)
        val dialog = dialogBuilder.create()
        this.dialog = dialog
        val nativeSplashOwner = YoModel.ad.nativeSplashOwner!!
        // On dismiss, the placeholder is cleared and the ad view destroyed before the listeners
        // are unhooked. After that, the next load and the fragment callback run.
        dialog.setOnDismissListener {
            dialogView
                .findViewById<ViewGroup>(adPlaceholderId)
                .removeAllViews()
            destroyNativeAdView()
            nativeSplashOwner.onLoadFinish.removeListener(onAdLoadFinish)
            if (fragment.onResumeEvent.isSubscribed(onOrientationChange)) {
                fragment.onResumeEvent.remove(onOrientationChange)
            }
            // After dispose, the next ad is not requested.
            if (!isFinishing) {
                if (nativeSplashOwner.wasShown) {
                    nativeSplashOwner.onAdClosed()
                }
                loadAd()
            }
            fragment.onAfterNativePopupClosed()
            this.dialog = null
            onClosed?.invoke()
        }
        // Every key event is consumed by returning true; key code 4 also goes to doBackPressed.
        dialog.setOnKeyListener { _, i, _ ->
            if (i == 4) {
                doBackPressed()
            }
            true
        }
        if (nativeSplashOwner.isLoaded()) {
            val ad = nativeSplashOwner.ad ?: throw IllegalStateException("Required value was null.")
            // An ad that was shown before is displayed again, while a fresh one starts loading in
            // the background.
            if (nativeSplashOwner.wasShown) {
                loadAd()
            }
            val adPlaceholder = dialogView.findViewById<ViewGroup>(adPlaceholderId)
            nativeAdView = showAd(adPlaceholder, ad as NativeAd2)
            nativeSplashOwner.wasShown = true
        } else if (!nativeSplashOwner.isLoading()) {
            loadAd()
        }
        // Subscribed in every case, so an ad that arrives while the dialog is open gets shown.
        nativeSplashOwner.onLoadFinish.addListener(onAdLoadFinish)
        logMessage("openDialog(), before native-window open")
        fragment.onBeforeNativeWindowOpen()
        dialog.show()
    }

    protected abstract fun doBuildDialog(view: View): AlertDialog.Builder

    protected fun showAd() {
        val nativeSplashOwner = YoModel.ad.nativeSplashOwner!!
        // Throws when the owner holds no ad, but returns quietly when no dialog is open.
        val ad = nativeSplashOwner.ad ?: throw IllegalStateException("Required value was null.")
        val dialog = dialog ?: return
        destroyNativeAdView()
        val adPlaceholder = dialog.findViewById<ViewGroup>(adPlaceholderId)
        nativeAdView = showAd(adPlaceholder, ad as NativeAd2)
        nativeSplashOwner.wasShown = true
    }

    protected fun showAd(layout: ViewGroup, nativeAd: NativeAd2): NativeAdView2 {
        // Removing before adding keeps the resume event at a single subscription across repeated
        // shows.
        if (fragment.onResumeEvent.isSubscribed(onOrientationChange)) {
            fragment.onResumeEvent.remove(onOrientationChange)
        }
        fragment.onResumeEvent.add(onOrientationChange)
        val adProvider = YoModel.ad.nativeSplashOwner!!.adProvider as AdFactory
        val adView = adProvider.createNativeAdView(fragment.layoutInflater)
        this.nativeAd = nativeAd
        populateUnifiedNativeAdView(adView, nativeAd)
        // The view is attached only if it ends up visible; otherwise the placeholder keeps its
        // current content.
        if (adView.view.visibility == View.VISIBLE) {
            layout.removeAllViews()
            layout.addView(adView.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        return adView
    }

    protected fun loadAd() {
        val ad = YoModel.ad
        val nativeSplashOwner = ad.nativeSplashOwner!!
        if (!nativeSplashOwner.isLoading()) {
            // A load starts only if none is running and ads may be requested.
            if (!ad.canRequestAds) {
                return
            }
            nativeSplashOwner.load()
        }
    }
}
