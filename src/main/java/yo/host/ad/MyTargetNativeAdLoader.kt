/*
 * Builds a native ad loader on a myTarget NativeAd bound to one slot id. The builder stores the
 * general AdListener2 and installs the SDK listener, and build returns an AdLoader2 whose
 * requestAd starts a load. SDK callbacks go through MyTargetNativeAdListener, which wraps the
 * banner in a MyTargetNativeAd and hands it to the NativeAdListener. It then clears the loading
 * flag and forwards lifecycle events to the AdListener2.
 */
package yo.host.ad

import android.content.Context
import rs.lib.mp.ad.AdListener2
import rs.lib.mp.ad.AdLoader2
import rs.lib.mp.ad.AdRequest2
import rs.lib.mp.ad.AdRequestBuilder
import rs.lib.mp.ad.NativeAdListener

class MyTargetNativeAdLoader(context: Context, slotId: Int) : AdRequestBuilder {
    private val loader = com.my.target.nativeads.NativeAd(slotId, context)
    private var loading = false
    private var adListener: AdListener2? = null

    override fun withListener(adListener: AdListener2): AdRequestBuilder {
        this.adListener = adListener
        return this
    }

    /**
     * The SDK listener is installed only here, so without this call no load result arrives and
     * isLoading stays true after requestAd.
     */
    override fun withNativeListener(onLoadListener: NativeAdListener): AdRequestBuilder {
        loader.setListener(MyTargetNativeAdListener(onLoadListener, this))
        return this
    }

    override fun build(): AdLoader2 {
        return object : AdLoader2 {
            override fun requestAd(request: AdRequest2) {
                loading = true
                loader.load()
            }

            override fun isLoading(): Boolean = loading
        }
    }

    class MyTargetNativeAdListener(private val listener: NativeAdListener, private val adLoader: MyTargetNativeAdLoader) :
        com.my.target.nativeads.NativeAd.NativeAdListener {
        /**
         * myTarget reports one show event, which is forwarded as both opened and impression, in
         * that order.
         */
        override fun onShow(ad: com.my.target.nativeads.NativeAd) {
            adLoader.adListener?.onAdOpened()
            adLoader.adListener?.onAdImpression()
        }

        override fun onVideoPlay(ad: com.my.target.nativeads.NativeAd) {
        }

        override fun onLoad(banner: com.my.target.nativeads.banners.NativePromoBanner, ad: com.my.target.nativeads.NativeAd) {
            val ad = MyTargetNativeAd(MyTargetNativeAd.NativeWrapper(ad, banner))
            listener.onNativeAdLoaded(ad)
            adLoader.loading = false
            adLoader.adListener?.onAdLoaded()
        }

        override fun onNoAd(error: com.my.target.common.models.IAdLoadingError, ad: com.my.target.nativeads.NativeAd) {
            adLoader.loading = false
            // The error code passed on is always 0, and only the SDK's message goes with it.
            adLoader.adListener?.onAdFailedToLoad(0, error.message)
        }

        override fun onClick(ad: com.my.target.nativeads.NativeAd) {
            adLoader.adListener?.onAdClicked()
        }

        override fun onVideoPause(ad: com.my.target.nativeads.NativeAd) {
        }

        override fun onVideoComplete(ad: com.my.target.nativeads.NativeAd) {
        }
    }
}
