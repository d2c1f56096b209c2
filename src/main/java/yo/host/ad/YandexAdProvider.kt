/*
 * Supplies the Yandex AdFactory: enable initializes the Yandex Mobile Ads SDK once, and the
 * factory methods hand out banner ads, sticky banner sizes, request builders, native ad views,
 * native loaders and rewarded loaders. Native and rewarded unit ids are first resolved from an
 * AdMob unit id through YoModel.ad under the "yandex" key, and then the Yandex objects are built.
 * Three factory methods return null instead of an object.
 */
package yo.host.ad

import android.content.Context
import android.view.LayoutInflater
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.nativeads.NativeAdView
import rs.ads.com.yandex.ads.YandexStrings
import rs.core.AppContext
import rs.core.MpContext
import rs.core.Platform
import rs.lib.ad.AdFactory
import rs.lib.ad.NativeAdView2
import rs.lib.ad.NetworkAdBase
import rs.lib.ad.AdController
import rs.lib.mp.ad.AdConfigBuilder
import rs.lib.mp.ad.AdRequestBuilder
import rs.lib.mp.ad.AdSize2
import rs.lib.mp.ad.NativeAdLoader2
import rs.lib.mp.ad.RewardedAdLoader2
import yo.lib.mp.model.YoModel

class YandexAdProvider: AdFactory {

    override fun getId(): String = "yandex"

    /**
     * Repeat calls return at once.
     */
    override fun enable() {
        if (enabled) return
        // The flag is set before initialization finishes, so a second call during SDK startup also
        // returns at once.
        enabled = true
        val context = Platform.context
        MobileAds.initialize(context) {
            onInitialized()
        }
    }

    override fun getInterstitialAd(): AdSize2? {
        return null
    }

    /**
     * Returns a new YandexBannerAd, which is a banner view despite the interstitial name.
     */
    override fun createInterstitialAd(context: Context): NetworkAdBase {
        val adView = YandexBannerAd(context)
        return adView
    }

    override fun getRewardedAd(): AdSize2? = null

    override fun createAdView(layoutInflater: LayoutInflater): NativeAdView2 {
        TODO("no")
    }

    // AdProvider declares this beside getAdaptiveSize, which BannerController calls; both give
    // the same size.
    override fun createInterstitialAd(context: AppContext, type: Int): AdSize2 =
        getAdaptiveSize(MpContext(context.getContext()), type)

    override fun getAdaptiveSize(context: MpContext, width: Int): AdSize2 {
        // The sticky size fits a banner to the given width. It is wrapped so that
        // YandexBannerAd.setAdSize can recover the BannerAdSize.
        val adSize = BannerAdSize.stickySize(context.androidContext, width)
        return YandexBannerAdSize(adSize)
    }

    override fun createRewardedAd(context: Context): AdController {
        TODO("no")
    }

    override fun getConfigBuilder(): AdConfigBuilder = YandexAdRequestBuilder()

    private var enabled = false


    override fun createNativeAdView(layoutInflater: LayoutInflater): NativeAdView2 {
        // The root of the inflated layout must be a Yandex NativeAdView, or the cast throws
        // ClassCastException.
        val admobView = layoutInflater.inflate(YandexStrings.stringFirst, null)
        val adView = admobView as NativeAdView
        return NativeAdViewHolder(adView)
    }

    override fun createNativeAdLoader(context: Context): AdController? {
        return null
    }

    override fun createNativeAdLoader(context: AppContext, admobUnitId: String): AdRequestBuilder {
        // Each call builds a new loader with its own SDK NativeAdLoader.
        val unitId = YoModel.ad.resolveUnitId("yandex", admobUnitId)
        return YandexNativeAdLoader(context.getContext(), unitId)
    }

    override fun getNativeAdLoader(id: String): NativeAdLoader2 {
        TODO("no")
    }

    override fun getRewardedAdLoader(admobUnitId: String): RewardedAdLoader2 {
        val unitId = YoModel.ad.resolveUnitId("yandex", admobUnitId)
        return YandexRewardedAd(unitId)
    }

    companion object {
        private fun onInitialized() {
        }
    }

}
