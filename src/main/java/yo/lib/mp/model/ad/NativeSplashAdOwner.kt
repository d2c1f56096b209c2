package yo.lib.mp.model.ad

import rs.core.MpContext
import rs.core.event.FunctionSignal
import rs.lib.mp.ad.AdListener2
import rs.lib.mp.ad.AdRequest2
import rs.lib.mp.ad.NativeAdLoader2
import yo.lib.mp.model.YoModel

/**
 * Keeps one native ad of the unit id loaded for the splash and exit popups.
 */
class NativeSplashAdOwner(val context: MpContext, val id: String) {
    /**
     * Fires when a load ends, loaded or not.
     */
    @JvmField
    val onLoadFinish = FunctionSignal<Any?>()

    var loader: NativeAdLoader2? = null
        private set

    fun isLoaded(): Boolean = loader?.isReady() == true

    fun isLoading(): Boolean = loader?.isLoading() == true

    fun load() {
        if (isLoading() || !YoModel.ad.canRequestAds) return
        val provider = YoAdvertisingAccess.getAdvertising() ?: return
        val l = provider.getNativeAdLoader(YoModel.ad.resolveUnitId(provider.getId(), id))
        loader = l
        l.setListener(object : AdListener2() {
            override fun onAdLoaded() {
                onLoadFinish.fire(null)
            }

            override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
                onLoadFinish.fire(null)
            }
        })
        l.requestAd(object : AdRequest2 {
            override fun getPayload(): Any? = null
        })
    }
}
