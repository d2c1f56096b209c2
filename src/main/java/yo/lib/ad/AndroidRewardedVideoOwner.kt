/*
 * Shows a rewarded ad on an Activity and passes its callbacks on: a reward sets rewarded and fires
 * onRewarded, while closing clears the ad, starts a new load and fires onAdClosed.
 */
package yo.lib.ad

import android.app.Activity
import rs.lib.ad.RewardedAdShower
import rs.lib.mp.ad.AdCallback
import rs.lib.mp.ad.AdData
import yo.lib.mp.model.ad.RewardedVideoOwner

class AndroidRewardedVideoOwner(id: String) : RewardedVideoOwner(id) {

    fun showRewardedAd(activity: Activity) {
        // Reset first so that a show that closes without a reward leaves rewarded false.
        rewarded = false
        // checkNotNull throws IllegalStateException when there is no ad object at all.
        val loaded = checkNotNull(rewardedAd).isReady
        log("showAd: loaded=$loaded")
        // When the ad is not ready, nothing is shown and no callback is attached, so rewarded
        // stays false.
        if (!loaded) return

        val callback = object : AdCallback() {
            override fun onAdClosed() {
                log("onRewardedVideoAdClosed")
                // Cleared before load() and before the onAdClosed listeners run.
                rewardedAd = null
                load()
                onAdClosed.fire(null)

            }

            override fun onAdFailedToLoad(errorCode: Int) {
                log("onRewardedAdFailedToShow()")
            }

            override fun onAdLoaded() {
                log("onRewardedVideoAdOpened")

            }

            override fun onAdReward(reward: AdData) {
                log("onRewarded")
                rewarded = true
                onRewarded.fire(null)
            }
        }
        (rewardedAd as RewardedAdShower).showRewardedAd(activity, callback)
    }
}
