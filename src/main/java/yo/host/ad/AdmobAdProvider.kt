/*
 * Adapts AdMob to the app's AdFactory: each private class wraps one AdMob API behind an app
 * interface, turning AdRequest2 payloads into AdRequest and AdMob callbacks into AdListener2 or
 * RewardedAdCallback calls. Every load path casts the payload to AdRequest, so requests must come
 * from this provider's ConfigBuilder. Sizes are converted to pixels by Size before the app sees
 * them.
 */
package yo.host.ad

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import rs.core.AppContext
import rs.core.MpContext
import rs.core.location.LocationFix
import rs.lib.ad.AdController
import rs.lib.ad.AdFactory
import rs.lib.ad.InterstitialAdShower
import rs.lib.ad.NativeAdView2
import rs.lib.ad.NetworkAdBase
import rs.lib.ad.RewardedAdShower
import rs.lib.mp.ad.AdCallback
import rs.lib.mp.ad.AdConfigBuilder
import rs.lib.mp.ad.AdListener2
import rs.lib.mp.ad.AdLoader2
import rs.lib.mp.ad.AdRequest2
import rs.lib.mp.ad.AdRequestBuilder
import rs.lib.mp.ad.AdSize2
import rs.lib.mp.ad.NativeAdListener
import rs.lib.mp.ad.NativeAdLoader2
import rs.lib.mp.ad.RewardedAdCallback
import rs.lib.mp.ad.RewardedAdLoader2

/**
 * The primary network, AdMob (Google Mobile Ads): its units are the AdMob ids the app passes.
 * Banners, interstitials, rewarded and native ads are requested; only the loads' outcomes reach
 * the app, as no ad of this network is ever shown by this build's stand-in.
 */
class AdmobAdProvider : AdFactory {
    /** In pixels, as the banner controller sets its container's height. */
    private class Size(size: AdSize, context: Context) : AdSize2(size) {
        /**
         * getWidthInPixels and getHeightInPixels convert the AdMob size from dp using the
         * context's density; for example, 320x50 becomes 960x150 at density 3.
         */
        init {
            width = size.getWidthInPixels(context)
            height = size.getHeightInPixels(context)
        }
    }

    /**
     * Wraps one AdView created at construction; createView always returns that same view, so the
     * view lasts as long as this object.
     */
    private class Banner(context: Context) : NetworkAdBase("admob") {
        private val adView = AdView(context)

        override fun createView(): View = adView
        override fun initialize() = adView.destroy()
        override fun getAdUnitId(): String = adView.adUnitId ?: ""
        override fun setAdUnitId(unitID: String) { adView.adUnitId = unitID }
        /**
         * The native size must be an AdMob AdSize, as Size and getAdaptiveSize produce; any other
         * size type fails the cast.
         */
        override fun setAdSize(adSize: AdSize2) = adView.setAdSize(adSize.native as AdSize)
        /**
         * The payload must be the AdRequest made by ConfigBuilder.build.
         */
        override fun loadAd(adRequest: AdRequest2) = adView.loadAd(adRequest.getPayload() as AdRequest)
        override fun showAd() {}
        override fun destroyAd() {}
        override fun setChildDirected(value: Int) {}
        /**
         * Test mode only toggles visibility; INVISIBLE keeps the view's layout space, unlike GONE.
         */
        override fun setTestMode(value: Boolean) {
            adView.visibility = if (value) View.VISIBLE else View.INVISIBLE
        }

        /**
         * Each call installs a new Listener and replaces the AdView's previous one.
         */
        override fun setAdListener(handler: AdListener2) {
            adView.setAdListener(Listener(handler))
        }
    }

    /**
     * Forwards AdMob callbacks one to one, splitting LoadAdError into its code and message;
     * banners and native loaders both use it.
     */
    private class Listener(private val delegate: AdListener2) : AdListener() {
        override fun onAdFailedToLoad(error: LoadAdError) = delegate.onAdFailedToLoad(error.code, error.message)
        override fun onAdLoaded() = delegate.onAdLoaded()
        override fun onAdOpened() = delegate.onAdOpened()
        override fun onAdClicked() = delegate.onAdClicked()
        override fun onAdClosed() = delegate.onAdClosed()
        override fun onAdImpression() = delegate.onAdImpression()
    }

    private class Interstitial(private val unitId: String) : InterstitialAdShower {
        /**
         * This is read when a callback fires, not when requestAd is called, so whichever listener
         * is set at that moment hears the outcome.
         */
        private var listener: AdListener2? = null
        private var loading = false
        private var ad: InterstitialAd? = null

        override fun isLoading(): Boolean = loading
        override fun isReady(): Boolean = ad != null
        override fun setListener(adListener2: AdListener2?) { listener = adListener2 }
        override fun showAd(activity: Activity) = error("No interstitial is loaded")

        override fun requestAd(adRequest2: AdRequest2) {
            // Stays true until either load callback fires; calling requestAd again during a load
            // starts another AdMob load.
            loading = true
            InterstitialAd.load(AppContext.getContext(), unitId, adRequest2.getPayload() as AdRequest, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    loading = false
                    listener?.onAdLoaded()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    loading = false
                    listener?.onAdFailedToLoad(error.code, error.message)
                }
            })
        }
    }

    /**
     * Reports load outcomes through the given callback, passing the error code without its
     * message; isReady returns false in every state.
     */
    private class Rewarded(private val unitId: String) : RewardedAdShower {
        override fun isReady(): Boolean = false
        override fun showRewardedAd(activity: Activity, adCallback: AdCallback) = error("No rewarded ad is loaded")

        override fun requestAd(adRequest2: AdRequest2, rewardedAdCallback: RewardedAdCallback) {
            RewardedAd.load(AppContext.getContext(), unitId, adRequest2.getPayload() as AdRequest, object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) = rewardedAdCallback.onRewardedAdLoaded()
                override fun onAdFailedToLoad(error: LoadAdError) = rewardedAdCallback.onRewardedAdFailedToLoad(error.code)
            })
        }
    }

    private class NativeLoader(private val context: Context, private val unitId: String) : AdRequestBuilder {
        /**
         * Defaults to an empty listener, so build works even if withListener is never called.
         */
        private var listener: AdListener2 = object : AdListener2() {}

        override fun withListener(adListener2: AdListener2): AdRequestBuilder = apply { listener = adListener2 }
        /**
         * The native listener is dropped and the builder is returned unchanged.
         */
        override fun withNativeListener(nativeAdListener: NativeAdListener): AdRequestBuilder = this

        override fun build(): AdLoader2 = object : AdLoader2 {
            // The loader is built once per build call, with the listener set at that moment; a
            // later withListener call doesn't reach a loader already built.
            val loader = AdLoader.Builder(context, unitId).withAdListener(Listener(listener)).build()
            override fun isLoading(): Boolean = loader.isLoading
            override fun requestAd(adRequest2: AdRequest2) = loader.loadAd(adRequest2.getPayload() as AdRequest)
        }
    }

    private class ConfigBuilder : AdConfigBuilder {
        /**
         * Each build returns a fresh, empty AdRequest; reset and setLocation store nothing, so no
         * location reaches AdMob.
         */
        override fun build(): AdRequest2 = object : AdRequest2 {
            val request = AdRequest.Builder().build()
            override fun getPayload(): Any = request
        }

        override fun reset() {}
        override fun setLocation(locationFix: LocationFix) {}
    }

    override fun getId(): String = "admob"
    override fun enable() {}
    override fun getConfigBuilder(): AdConfigBuilder = ConfigBuilder()
    override fun createInterstitialAd(context: Context): NetworkAdBase = Banner(context)
    override fun getNativeAdLoader(adNetworkAdId: String): NativeAdLoader2 = Interstitial(adNetworkAdId)
    override fun getRewardedAdLoader(adNetworkAdId: String): RewardedAdLoader2 = Rewarded(adNetworkAdId)

    override fun createNativeAdLoader(context: AppContext, adNetworkAdId: String): AdRequestBuilder =
        NativeLoader(context.getContext(), adNetworkAdId)

    /**
     * Asks AdMob for an anchored adaptive banner sized to the given width in the current
     * orientation, then converts it to pixels through Size.
     */
    override fun getAdaptiveSize(context: MpContext, windowWidth: Int): AdSize2 =
        Size(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context.androidContext, windowWidth), context.androidContext)

    override fun createInterstitialAd(context: AppContext, type: Int): AdSize2 = getAdaptiveSize(MpContext(context.getContext()), type)
    /**
     * A fixed 320x50 standard banner size, in pixels for the app context's density.
     */
    override fun getInterstitialAd(): AdSize2 = Size(AdSize(320, 50), AppContext.getContext())
    override fun getRewardedAd(): AdSize2 = Size(AdSize(320, 50), AppContext.getContext())

    // The app-open loader and the rewarded controller are not asked of any network.
    override fun createNativeAdLoader(context: Context): AdController? = null
    override fun createRewardedAd(context: Context): AdController? = null

    // Native ad views are made for a loaded native ad; no native ad of this network loads here.
    override fun createAdView(inflater: LayoutInflater): NativeAdView2 = error("No AdMob native ad is loaded")
    override fun createNativeAdView(inflater: LayoutInflater): NativeAdView2 = error("No AdMob native ad is loaded")
}
