/*
 * Loads and shows one myTarget rewarded ad at a time for a slot id. requestAd creates a fresh SDK
 * ad and reports load success or failure to the RewardedAdCallback. showRewardedAd needs a loaded
 * ad, stores the AdCallback and shows the ad, and the later display, reward and dismiss events go
 * to that stored callback.
 */
package yo.host.ad

import android.app.Activity
import rs.core.Platform
import rs.lib.ad.RewardedAdShower
import rs.lib.mp.ad.AdCallback
import rs.lib.mp.ad.AdRequest2
import rs.lib.mp.ad.RewardedAdCallback

class MyTargetRewardedAd(private val slotId: Int) :
    RewardedAdShower {
    override fun showRewardedAd(activity: Activity, callback: AdCallback) {
        // Throws IllegalStateException when no loaded ad is held, so callers check isReady first.
        val ad = checkNotNull(ad)
        rewardedAdCallback = callback
        ad.show()
    }

    override fun isReady(): Boolean = loaded
    private var ad: com.my.target.ads.RewardedAd? = null
    private var loaded = false
    /**
     * Assigned only in showRewardedAd. The display, reward and dismiss handlers read it, and
     * reading it before any show throws UninitializedPropertyAccessException.
     */
    private lateinit var rewardedAdCallback: AdCallback

    override fun requestAd(request: AdRequest2, callback: RewardedAdCallback) {
        // Each load makes a new ad object. loaded becomes true only in onLoad, and onDisplay and
        // onDismiss reset it, so
        // every show needs a fresh load.
        val ad = com.my.target.ads.RewardedAd(slotId, Platform.context)
        ad.setListener(object : com.my.target.ads.RewardedAd.RewardedAdListener {
            override fun onDismiss(ad: com.my.target.ads.RewardedAd) {
                loaded = false
                this@MyTargetRewardedAd.ad = null
                rewardedAdCallback.onAdClosed()
            }

            override fun onDisplay(ad: com.my.target.ads.RewardedAd) {
                loaded = false
                this@MyTargetRewardedAd.ad = null
                // Display is reported to the show callback through onAdLoaded.
                rewardedAdCallback.onAdLoaded()
            }

            override fun onClick(ad: com.my.target.ads.RewardedAd) {
            }

            override fun onLoad(ad: com.my.target.ads.RewardedAd) {
                loaded = true
                this@MyTargetRewardedAd.ad = ad
                callback.onRewardedAdLoaded()
            }

            override fun onReward(reward: com.my.target.ads.Reward, ad: com.my.target.ads.RewardedAd) {
                // Each SDK reward is wrapped in a RewardWrapper before it reaches the callback.
                val wrapper = RewardWrapper(reward)
                rewardedAdCallback.onAdReward(wrapper)
            }

            override fun onNoAd(error: com.my.target.common.models.IAdLoadingError, ad: com.my.target.ads.RewardedAd) {
                loaded = false
                this@MyTargetRewardedAd.ad = null
                // A failure clears loaded and forwards the error code.
                callback.onRewardedAdFailedToLoad(error.code)
            }
        })
        ad.load()
    }
}
