package yo.host.ad

import android.app.Activity
import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import rs.core.Platform
import rs.lib.ad.RewardedAdShower
import rs.lib.mp.ad.AdCallback
import rs.lib.mp.ad.AdListener2
import rs.lib.mp.ad.AdRequest2
import rs.lib.mp.ad.RewardedAdCallback
import yo.lib.ad.AndroidRewardedVideoOwner

/**
 * No ad is served: each myTarget load ends in its failure branch, after the load call returns. A
 * rewarded ad shown anyway reaches its owner's close listeners when it is dismissed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MyTargetNoFillTest {
    private val context = RuntimeEnvironment.getApplication()
    private val request = AdRequest2 { null }
    private val failures = mutableListOf<Int>()
    private val listener = object : AdListener2() {
        override fun onAdLoaded() = throw AssertionError("no ad is served")
        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            failures.add(errorCode)
        }
    }

    @Test
    fun nativeLoadFailsAndStopsLoading() {
        val loader = MyTargetNativeAdLoader(context, 1).withListener(listener)
            .withNativeListener { throw AssertionError("no ad is served") }.build()
        loader.requestAd(request)
        assertTrue(loader.isLoading())
        ShadowLooper.idleMainLooper()
        assertFalse(loader.isLoading())
        assertEquals(listOf(0), failures)
    }

    @Test
    fun bannerLoadFailsWithCodeOne() {
        val banner = MyTargetAdView(context)
        banner.setAdListener(listener)
        banner.loadAd(request)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(1), failures)
    }

    @Test
    fun rewardedLoadFailsAndStaysUnready() {
        Platform.attachContext(context)
        val ad = MyTargetRewardedAd(1)
        ad.requestAd(request, object : RewardedAdCallback() {
            override fun onRewardedAdLoaded() = throw AssertionError("no ad is served")
            override fun onRewardedAdFailedToLoad(errorCode: Int) {
                failures.add(errorCode)
            }
        })
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(1), failures)
        assertFalse(ad.isReady())
    }

    @Test
    fun rewardedOwnerReportsCloseOnDismissNotOnDisplay() {
        var shown: AdCallback? = null
        val owner = AndroidRewardedVideoOwner("unit")
        owner.rewardedAd = object : RewardedAdShower {
            override fun isReady() = true
            override fun requestAd(request: AdRequest2, callback: RewardedAdCallback) {}
            override fun showRewardedAd(activity: Activity, callback: AdCallback) { shown = callback }
        }
        var closes = 0
        owner.onAdClosed.add { closes++ }
        owner.showRewardedAd(Robolectric.buildActivity(Activity::class.java).get())
        // As MyTargetRewardedAd reports them: onAdLoaded on display, onAdClosed on dismissal.
        shown!!.onAdLoaded()
        assertEquals(0, closes)
        shown!!.onAdClosed()
        assertEquals(1, closes)
    }
}
