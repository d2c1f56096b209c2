/*
 * Loads a rewarded ad from the serving network and tracks that load. load() gets the network and
 * the resolved unit id from YoModel.ad and sends the network's own request. The callback clears
 * loading and, on success, stores the loader as rewardedAd.
 */
package yo.lib.mp.model.ad

import rs.core.event.FunctionSignal
import rs.core.logInfo
import rs.lib.mp.ad.RewardedAdCallback
import rs.lib.mp.ad.RewardedAdLoader2
import yo.lib.mp.model.YoModel

/**
 * Keeps one rewarded video ad of the unit id loaded, from the current advertising network.
 */
open class RewardedVideoOwner(val id: String) {
    @JvmField
    val onAdClosed = FunctionSignal<Any?>()

    @JvmField
    val onRewarded = FunctionSignal<Any?>()

    var rewardedAd: RewardedAdLoader2? = null
    var rewarded = false
    private var loader: RewardedAdLoader2? = null
    private var loading = false

    /**
     * Counts as loaded when the callback has stored rewardedAd or when the current loader reports
     * ready.
     */
    fun isLoaded(): Boolean = rewardedAd != null || loader?.isReady() == true

    fun isLoading(): Boolean = loading

    fun load() {
        // Skips while a load runs or before consent allows ad requests. With no serving network
        // nothing starts and loading stays false.
        if (loading || !YoModel.ad.canRequestAds) return
        val provider = YoAdvertisingAccess.getAdvertising() ?: return
        val l = provider.getRewardedAdLoader(YoModel.ad.resolveUnitId(provider.getId(), id))
        loader = l
        loading = true
        // The network's own request (AdMob's carries its AdRequest), as the interstitial owner builds it.
        val request = provider.configBuilder.build()
        l.requestAd(request, object : RewardedAdCallback() {
            override fun onRewardedAdLoaded() {
                loading = false
                rewardedAd = l
            }

            override fun onRewardedAdFailedToLoad(errorCode: Int) {
                loading = false
                log("load failed, code=$errorCode")
            }
        })
    }

    protected fun log(message: String) = logInfo("RewardedVideoOwner", message)
}
