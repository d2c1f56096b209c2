/*
 * Loads and shows a Yandex rewarded ad for one unit id, acting as both loader and shower.
 * requestAd stores the loaded ad in a field that isReady checks. showRewardedAd needs that ad and
 * clears it when the ad is shown, fails to show or is dismissed, passing those events and the
 * reward on to the app's AdCallback.
 */
package yo.host.ad

import android.app.Activity
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader
import rs.core.Platform
import rs.lib.ad.RewardedAdShower
import rs.lib.mp.ad.AdCallback
import rs.lib.mp.ad.AdData
import rs.lib.mp.ad.AdRequest2
import rs.lib.mp.ad.RewardedAdCallback
import rs.lib.mp.ad.RewardedAdLoader2

/**
 * A Yandex rewarded ad, loaded and shown as MyTargetRewardedAd does: each load makes a new ad, and
 * a shown or dismissed ad needs a fresh load.
 */
class YandexRewardedAd(private val unitId: String) : RewardedAdLoader2, RewardedAdShower {
    private var ad: RewardedAd? = null
    /**
     * Assigned on each show before any event listener is installed, so event callbacks always find
     * it set.
     */
    private lateinit var rewardedAdCallback: AdCallback

    override fun isReady(): Boolean = ad != null

    override fun requestAd(request: AdRequest2, callback: RewardedAdCallback) {
        // A new loader is made for each request, and a later request's result replaces the stored
        // ad.
        val loader = RewardedAdLoader(Platform.context)
        loader.setAdLoadListener(object : RewardedAdLoadListener {
            override fun onAdLoaded(ad: RewardedAd) {
                this@YandexRewardedAd.ad = ad
                callback.onRewardedAdLoaded()
            }

            override fun onAdFailedToLoad(error: AdRequestError) {
                // This sets the outer ad field, so a failed load also drops any ad loaded earlier.
                ad = null
                callback.onRewardedAdFailedToLoad(error.code)
            }
        })
        loader.loadAd(AdRequestConfiguration.Builder(unitId).build())
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback) {
        // Throws IllegalStateException when no ad is loaded, so callers must check isReady first.
        val ad = checkNotNull(ad)
        rewardedAdCallback = callback
        ad.setAdEventListener(object : RewardedAdEventListener {
            override fun onAdShown() {
                // The ad is cleared as soon as it shows, so isReady turns false and the next show
                // needs a new load; the app hears onAdLoaded for a shown ad.
                this@YandexRewardedAd.ad = null
                rewardedAdCallback.onAdLoaded()
            }

            override fun onAdFailedToShow(error: AdError) {
                this@YandexRewardedAd.ad = null
                // A failure to show is reported to the app as a load failure with code 0.
                rewardedAdCallback.onAdFailedToLoad(0)
            }

            override fun onAdDismissed() {
                this@YandexRewardedAd.ad = null
                rewardedAdCallback.onAdClosed()
            }

            override fun onAdClicked() {
            }

            override fun onAdImpression(data: ImpressionData?) {
            }

            override fun onRewarded(reward: Reward) {
                rewardedAdCallback.onAdReward(YandexReward(reward))
            }
        })
        ad.show(activity)
    }

    /**
     * Holds the reward only so it can be passed on as AdData, as RewardWrapper does for myTarget.
     */
    class YandexReward(val reward: Reward) : AdData
}
