/*
 * Wraps a single Yandex BannerAdView as a NetworkAdBase banner. The setters configure that view,
 * setAdListener turns Yandex banner events into AdListener2 calls, and loadAd sends the Yandex
 * AdRequest carried in the AdRequest2 payload. The view returned by createView is the one that
 * loads and shows the banner.
 */
package yo.host.ad

import android.content.Context
import android.view.View
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import rs.lib.ad.NetworkAdBase
import rs.lib.mp.ad.AdListener2
import rs.lib.mp.ad.AdRequest2
import rs.lib.mp.ad.AdSize2

class YandexBannerAd(private val context: Context ): NetworkAdBase("yandex") {

    private var adSize: AdSize2? = null
    /**
     * Created once at construction, and every setter and createView act on this same view.
     */
    private val adView = BannerAdView(context)

    // BannerController calls showAd when it pauses.
    override fun showAd() {
    }

    /** BannerController logs this as the mediation adapter; there is none. */
    override fun getAdUnitId(): String {
        return ""
    }

    override fun setAdListener(listener: AdListener2) {
        val eventListener = YandexBannerEventListener(listener)
        adView.setBannerAdEventListener(eventListener)
    }


    override fun setAdSize(adSize: AdSize2) {
        // native must be a BannerAdSize, as YandexBannerAdSize supplies.
        this.adSize = adSize
        val yandexAdSize = adSize.native as BannerAdSize
        adView.setAdSize(yandexAdSize)
    }

    override fun setAdUnitId(value: String) {
        adView.setAdUnitId(value)
    }

    override fun setChildDirected(id: Int) {
        // The id argument is applied as the banner view's Android view id.
        adView.setId(id)
    }

    override fun loadAd(request: AdRequest2) {
        // The payload must be a Yandex AdRequest, as YandexAdRequest from YandexAdRequestBuilder
        // supplies, and anything else throws ClassCastException.
        val yandexRequest = request.payload as AdRequest
        adView.loadAd(yandexRequest)
    }

    // Nothing to set up here: YandexAdProvider.enable initializes the SDK, and the view is built
    // at construction.
    override fun initialize() {
    }

    // BannerController calls destroyAd when it resumes.
    override fun destroyAd() {
    }

    override fun createView(): View {
        return adView
    }

    /**
     * Starts true to match a newly created view, so the first call with true changes nothing.
     */
    private var visible = true

    override fun setTestMode(visible: Boolean) {
        if (this.visible == visible) return
        this.visible = visible
        // INVISIBLE hides the banner but keeps its layout space.
        adView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    class YandexBannerEventListener(private val delegate: AdListener2): BannerAdEventListener {
        override fun onAdLoaded() {
            delegate.onAdLoaded()
        }

        override fun onAdFailedToLoad(adRequestError: AdRequestError) {
            // Unlike the myTarget loaders, the Yandex error code is passed on together with the
            // description.
            delegate.onAdFailedToLoad(adRequestError.code, adRequestError.description)
        }

        override fun onAdClicked() {
            delegate.onAdClicked()
        }

        override fun onLeftApplication() {
        }

        override fun onReturnedToApplication() {
        }

        /**
         * An impression is forwarded as onAdOpened, and the impression data is dropped.
         */
        override fun onImpression(impressionData: ImpressionData?) {
            delegate.onAdOpened()
        }

    }
}
