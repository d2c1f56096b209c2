package yo.app.view.ads

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import rs.core.MpContext
import rs.core.CoreConfig
import rs.core.android.DisplayUtil
import rs.core.location.LocationFix
import rs.core.logMessage
import rs.core.service.Analytics
import rs.lib.ad.AdFactory
import rs.lib.ad.NetworkAdBase
import rs.lib.mp.ad.AdListener2
import rs.lib.mp.ad.AdNetwork
import rs.lib.mp.ad.AdProvider
import rs.lib.mp.ad.AdRequest2
import rs.lib.mp.ad.AdSize2
import yo.app.R
import yo.core.location.LocationInfos
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.os.resources.LayoutIds
import yo.ui.subscription.SubscriptionNavigator

/**
 * Android side of the banner controller: it creates the provider's ad object, puts its view into
 * the ads container and shows the no-ads stub while no banner is shown.
 */
class AndroidBannerController(private val adUnitId: String,
                              private val context: Context,
                              private val androidView: View) : BannerController(MpContext(context)) {

    private var banner: NetworkAdBase? = null
    var fragment: Fragment? = null

    override fun doLoadBanner() {
        // Recomputes bannerSize and container visibility first, so setSize below gets the current
        // size.
        doUpdateBanner()
        logMessage(CoreConfig.LOG_TAG, "loading ad... provider=${getCurrentAdProvider().id}")

        val adFactory = getCurrentAdProvider()
        val banner2 = (adFactory as AdFactory).createInterstitialAd(context)
        banner2.setAdUnitId(YoModel.ad.resolveUnitId(banner2.adProvider, adUnitId))
        bannerSize?.let { banner2.setAdSize(it) }
        banner2.setChildDirected(1)
        banner2.setAdListener(adListener)

        banner = banner2

        // State flags are set before load() starts, so listener callbacks it triggers update a
        // request already marked as loading.
        isLastRequestFailed = false
        val adRequest = buildAdRequest()
        isLoaded = false
        isLoading = true
        banner2.loadAd(adRequest)
    }

    override fun doGetBanner(): AdNetwork? {
        return banner
    }

    override fun doPause() {
    }

    override fun doResume() {
        val view = adsContainer.findViewById<View>(LayoutIds.ADS_STUB)
        view.setOnClickListener(onNoAdsClick)
    }

    override fun doStubVisibleChange(visible: Boolean) {
        val view = adsContainer.findViewById<View>(LayoutIds.ADS_STUB)
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The listener is cleared first so a late load callback cannot re-add the destroyed view; the
     * stub is shown again in its place.
     */
    override fun doDeleteBanner() {
        val bannerView = banner ?: return
        bannerView.setAdListener(object : AdListener2() {})
        val container = adsContainer
        container.removeView(bannerView.createView())
        bannerView.destroyAd()
        banner = null
        val view = container.findViewById<View>(LayoutIds.ADS_STUB)
        view.visibility = View.VISIBLE
    }

    override fun doUpdateBanner() {
        bannerSize = computeBannerSize()
        adsContainer.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun doGetWindowWidth(): Int {
        // Screen width in dp, e.g. 1080 px at density 2.625 gives 411.
        return (DisplayUtil.getScreenWidth(context)/context.resources.displayMetrics.density).toInt()
    }

    private fun computeBannerSize(): AdSize2? {
        return computeBannerSize(getCurrentAdProvider())
    }

    /**
     * Compute best ad size for this window.
     */
    private fun computeBannerSize(provider: AdProvider): AdSize2? {

        // Policy "always" or "condition" moves portrait windows to the provider's interstitialAd
        // size.
        val simpleBannerPolicy = YoModel.remoteConfig.getString("simple_banner_policy")

        val isPortrait = isPortraitOrientation
        val preferAdaptiveBanner = isPortrait && ("always" == simpleBannerPolicy || "condition" == simpleBannerPolicy)

        var result: AdSize2? = provider.rewardedAd
        if (preferAdaptiveBanner) {
            result = provider.interstitialAd
        }
        val isAdaptiveBannerCapable = !isPortrait && provider.interstitialAd != null
        // adaptiveBannerSize overrides the choice unless the window is landscape and the provider
        // has an interstitialAd size.
        val adaptiveBannerSize = getAdaptiveBannerSize()
        if (adaptiveBannerSize != null && !isAdaptiveBannerCapable) {
            result = adaptiveBannerSize
        }
        if (result != null) {
            return result
        }
        // Fallback when nothing was chosen; this can still return null.
        return provider.interstitialAd
    }

    override fun doUpdateStub(text: String, promoText: String) {
        // Text size in dp: 16 in portrait, 14 in landscape.
        val textDimension = if (isPortraitOrientation) 16 else 14
        // Promo text on the first line and text on the second; trimIndent strips the shared
        // indentation.
        val builder = SpannableString("""
    $promoText
    $text
    """.trimIndent())
        if ("" != promoText) {
            // Both spans cover only the promo prefix, from 0 to promoText.length.
            builder.setSpan(StyleSpan(Typeface.BOLD), 0, promoText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(ForegroundColorSpan(0xffffa70d.toInt()), 0, promoText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            removeAdsTextView.setText(builder, TextView.BufferType.SPANNABLE)
        } else {
            removeAdsTextView.text = text
        }
        removeAdsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textDimension.toFloat())
    }

    private fun buildAdRequest(): AdRequest2 {
        val adBuilder = (getCurrentAdProvider() as AdFactory).createAdRequestBuilder()

        // pass the selected location to the ad request when remote config allows it
        val am = YoModel
        val shouldSendLocation = am.remoteConfig.getBoolean("ad_set_location")
        val locationManager = am.locationManager
        val info = LocationInfos.get(locationManager.resolveId(locationManager.selectedId))
        if (info != null) {
            val earth = info.coordinates
            if (shouldSendLocation && earth != null) {
                val fix = LocationFix()
                fix.setLatitude(earth.latitude)
                fix.setLongitude(earth.longitude)
                // Accuracy is fixed at 1000 because these are the coordinates of the selected
                // location.
                fix.setAccuracy(1000f)
                adBuilder.setLocation(fix)
            }
        }

        // Checked after the location step, so it runs whenever personalized ads are not allowed.
        if (!YoModel.ad.personizedAdsAllowed) {
            adBuilder.reset()
        }
        return adBuilder.build()
    }

    private val onNoAdsClick = View.OnClickListener {
        // The click does nothing while isTemporaryUnlimitedRu is set.
        if (YoModel.licenseManager.isTemporaryUnlimitedRu) return@OnClickListener
        if (!YoModel.licenseManager.isSaleMode()) {
            val i: Intent = SubscriptionNavigator.getSubscriptionIntent(context, 0)
            // NEW_TASK is needed when context is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
            onAdClicked.fire()
            return@OnClickListener
        }
        val activity = context
        SubscriptionNavigator.startSubscriptionOrStore(activity, false)
        onAdClicked.fire()
    }

    private val adListener: AdListener2 = object: AdListener2() {

        override fun onAdClosed() {
        }

        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            // Callbacks that arrive during dispose are ignored.
            if (isDisposing) return
            logMessage(CoreConfig.LOG_TAG, "onAdFailedToLoad, provider=${getCurrentAdProvider().id}, mediationAdapter=${banner?.adUnitId}, " + internalMessage)
            adFailedToLoad()
        }

        override fun onAdLeftApplication() {
        }

        override fun onAdOpened() {
        }

        override fun onAdLoaded() {
            if (isDisposing) return
            val banner = this@AndroidBannerController.banner ?: throw IllegalStateException("Required value was null.")
            // A view that already has a parent counts as shown; adding it again would make addView
            // throw.
            if (banner.createView().parent != null) {
                return
            }
            adLoaded()
            val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            adsContainer.addView(banner.createView(), layoutParams)
            logMessage(CoreConfig.LOG_TAG, "AndroidBannerController.onAdLoaded(), provider=${getCurrentAdProvider().id}, mediationAdapter=${banner.adUnitId}")
        }

        override fun onAdClicked() {
            onAdClicked.fire()
            Analytics.sendEvent("banner_ad_clicked", null)
        }
    }

    override fun doUpdateBannerContainerHeight(height: Int) {
        val container = adsContainer.findViewById<View>(R.id.ads_container)
        container.layoutParams.height = height
    }

    /**
     * Looked up on every access, so it always reflects the current view tree.
     */
    private val adsContainer: ViewGroup
        private get() = androidView.findViewById<View>(R.id.ads_container) as ViewGroup

    private val removeAdsTextView: TextView
        private get() = adsContainer.findViewById<View>(R.id.ads_remove_text) as TextView
}
