/*
 * Loads Yandex native ads for one unit id behind the AdRequestBuilder and AdLoader2 interfaces. A
 * single SDK NativeAdLoader is created with the builder. Its load callback wraps each ad in
 * YandexNativeAd, passes it to the NativeAdListener, clears the loading flag and notifies the
 * AdListener2. It then attaches a YandexNativeAdEventListener so that impressions, clicks and
 * leaving the app reach the same AdListener2.
 */
package yo.host.ad

import android.content.Context
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdEventListener
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener
import com.yandex.mobile.ads.nativeads.NativeAdLoader
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration
import rs.lib.mp.ad.AdListener2
import rs.lib.mp.ad.AdLoader2
import rs.lib.mp.ad.AdRequest2
import rs.lib.mp.ad.AdRequestBuilder
import rs.lib.mp.ad.NativeAdListener

class YandexNativeAdLoader(private val context: Context, val unitId: String): AdRequestBuilder {
    /**
     * createLoader runs before the fields below are initialized. This works only because its
     * callbacks read those fields later, at load time.
     */
    private val loader = createLoader(this, context)
    private var loading = false
    private var listener: AdListener2? = null
    private var loadListener: NativeAdListener? = null

    override fun withListener(adListener: AdListener2): AdRequestBuilder {
        // Listeners are read when the callbacks fire, so setting them after build still takes
        // effect for later events.
        listener = adListener
        return this
    }

    override fun withNativeListener(onLoadListener: NativeAdListener): AdRequestBuilder {
        loadListener = onLoadListener
        return this
    }

    override fun build(): AdLoader2 {
        return object: AdLoader2 {
            override fun requestAd(request: AdRequest2) {
                loading = true
                // The configuration carries only the unit id and automatic image loading.
                loader.loadAd(NativeAdRequestConfiguration.Builder(unitId).setShouldLoadImagesAutomatically(true).build())
            }

            override fun isLoading(): Boolean = loading
        }
    }

    private fun createLoader(adLoader: YandexNativeAdLoader, context: Context): NativeAdLoader {
        val loader = NativeAdLoader(context)
        loader.setNativeAdLoadListener(object : NativeAdLoadListener {
            override fun onAdLoaded(yandexAd: NativeAd) {
                val ad = YandexNativeAd(yandexAd)
                loadListener?.onNativeAdLoaded(ad)
                adLoader.loading = false
                listener?.onAdLoaded()
                // The event listener is attached after the load callbacks have run, so later
                // events from this ad go to whichever AdListener2 is set at that time.
                yandexAd.setNativeAdEventListener(YandexNativeAdEventListener(this@YandexNativeAdLoader))
            }

            override fun onAdFailedToLoad(error: AdRequestError) {
                adLoader.loading = false
                // The error code passed on is always 0, and only the description goes with it.
                listener?.onAdFailedToLoad(0, error.description)
            }
        })
        return loader
    }

    class YandexNativeAdEventListener(private val adLoader: YandexNativeAdLoader) :
        NativeAdEventListener {
        override fun onImpression(data: ImpressionData?) {
            adLoader.listener?.onAdImpression()
        }

        override fun onAdClicked() {
            adLoader.listener?.onAdClicked()
        }

        override fun onLeftApplication() {
            adLoader.listener?.onAdLeftApplication()
        }

        override fun onReturnedToApplication() {
        }
    }
}
