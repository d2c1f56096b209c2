package yo.lib.mp.model.ad

import rs.core.AppContext
import rs.core.MpContext
import rs.core.event.FunctionSignal
import rs.lib.mp.ad.AdListener2
import rs.lib.mp.ad.AdLoadEvent
import rs.lib.mp.ad.AdLoader2
import rs.lib.mp.ad.AdProvider
import rs.lib.mp.ad.NativeAd2
import rs.lib.mp.ad.NativeAdListener
import yo.lib.mp.model.YoModel

/**
 * Keeps one native ad of the unit id loaded for the splash and exit popups.
 */
class NativeSplashAdOwner(val context: MpContext, val id: String) {
    /**
     * Fires when a load ends: errorCode -1 when an ad came, else the network's error code.
     */
    @JvmField
    val onLoadFinish = FunctionSignal<AdLoadEvent>()

    /**
     * The last ad that came. It stays while a new one loads, so a shown ad can be shown again.
     */
    var ad: NativeAd2? = null
        private set

    /**
     * The network that delivered [ad]; it makes the ad's view.
     */
    var adProvider: AdProvider? = null
        private set

    /**
     * Set by the popup once [ad] is on screen.
     */
    var wasShown = false

    private var loader: AdLoader2? = null

    /**
     * A shown ad that a new one replaced; its popup may still show it, so it is destroyed when the
     * next ad comes.
     */
    private var replacedAd: NativeAd2? = null

    fun isLoaded(): Boolean = ad != null

    fun isLoading(): Boolean = loader?.isLoading == true

    fun load() {
        if (isLoading() || !YoModel.ad.canRequestAds) return
        val provider = YoAdvertisingAccess.getAdvertising() ?: return
        val l = provider.createNativeAdLoader(AppContext.instance, id)
            .withNativeListener(NativeAdListener { nativeAd ->
                val old = ad
                replacedAd?.destroy()
                replacedAd = null
                if (old != null && old !== nativeAd) {
                    if (wasShown) replacedAd = old else old.destroy()
                }
                ad = nativeAd
                adProvider = provider
                wasShown = false
            })
            .withListener(object : AdListener2() {
                override fun onAdLoaded() {
                    onLoadFinish.fire(AdLoadEvent())
                }

                override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
                    val event = AdLoadEvent()
                    event.errorCode = errorCode
                    onLoadFinish.fire(event)
                }
            })
            .build()
        loader = l
        val config = provider.configBuilder
        if (!YoModel.ad.personizedAdsAllowed) {
            config.reset()
        }
        l.requestAd(config.build())
    }

    /**
     * The shown ad's popup closed: the ad is destroyed and none is offered until the next load.
     */
    fun onAdClosed() {
        ad?.destroy()
        ad = null
        wasShown = false
    }
}
