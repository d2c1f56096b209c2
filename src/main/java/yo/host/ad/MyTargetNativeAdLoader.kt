package yo.host.ad

import android.content.Context
import rs.lib.mp.ad.AdListener2
import rs.lib.mp.ad.AdLoader2
import rs.lib.mp.ad.AdRequest2
import rs.lib.mp.ad.AdRequestBuilder
import rs.lib.mp.ad.NativeAdListener

/**
 * Builds one loader for one slot. The listener that clears loading is created only in
 * withNativeListener, so call that before requesting an ad.
 */
class MyTargetNativeAdLoader(context: Context, slotId: Int) : AdRequestBuilder {
    private val loader = com.my.target.nativeads.c(slotId, context)
    private var loading = false
    private var adListener: AdListener2? = null

    override fun withListener(adListener: AdListener2): AdRequestBuilder {
        this.adListener = adListener
        return this
    }

    override fun withNativeListener(onLoadListener: NativeAdListener): AdRequestBuilder {
        loader.u(MyTargetNativeAdListener(onLoadListener, this))
        return this
    }

    override fun build(): AdLoader2 {
        return object : AdLoader2 {
            override fun requestAd(request: AdRequest2) {
                // Set before the request. Only the load and error callbacks of
                // MyTargetNativeAdListener clear it, so it stays true until one of them runs.
                loading = true
                loader.m()
            }

            override val isLoading: Boolean
                get() = loading
        }
    }

    class MyTargetNativeAdListener(private val listener: NativeAdListener, private val adLoader: MyTargetNativeAdLoader) :
        com.my.target.nativeads.c.c_2 {
        override fun a(ad: com.my.target.nativeads.c) {
            // Opened and impression are always reported together, in this order.
            adLoader.adListener?.onAdOpened()
            adLoader.adListener?.onAdImpression()
        }

        override fun b(ad: com.my.target.nativeads.c) {
        }

        override fun c(banner: com.my.target.nativeads.banners.b, ad: com.my.target.nativeads.c) {
            // Keeps the loader alongside the banner so NativeAdBinder can reach it later through
            // extras.
            val ad = MyTargetNativeAd(MyTargetNativeAd.NativeWrapper(ad, banner))
            listener.onNativeAdLoaded(ad)
            // Cleared after onNativeAdLoaded, so the native listener still sees isLoading as true.
            adLoader.loading = false
            adLoader.adListener?.onAdLoaded()
        }

        override fun e(error: com.my.target.common.models.b, ad: com.my.target.nativeads.c) {
            adLoader.loading = false
            // The error code is always 0; only the message is passed on.
            adLoader.adListener?.onAdFailedToLoad(0, error.message)
        }

        override fun h(ad: com.my.target.nativeads.c) {
            adLoader.adListener?.onAdClicked()
        }

        override fun i(ad: com.my.target.nativeads.c) {
        }

        override fun j(ad: com.my.target.nativeads.c) {
        }
    }
}
