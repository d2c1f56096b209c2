package yo.activity

import android.app.Activity
import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import rs.core.App
import rs.lib.android.ShadowRsAndroidNative
import rs.lib.android.ShadowRsAndroidNativePhysics
import rs.lib.android.billing.BillingFlow
import rs.lib.android.bitmap.ShadowTextureUtil
import rs.lib.gl.ShadowGlSurfaceView
import rs.lib.gl.ShadowGles20
import rs.lib.mp.billing.StoreNames
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.PurchaseId
import yo.activity.guide.LandscapeTrialGuide
import yo.app.R
import yo.core.location.LocationInfos
import yo.host.LoadedHostTest
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.LandscapeInfoRewardUtil
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * A free user's premium landscape at home is on trial: each start of the main screen (the user
 * leaves the app and opens it again) counts the trial's days, at most one a day, and opens the
 * trial guide; a clock set back restarts the day; a trial won by a rewarded video opens the guide
 * only when it is over; a paid user has no trial.
 */
@Config(qualifiers = "w360dp-h640dp-port-xhdpi",
    shadows = [ShadowTextureUtil::class, ShadowGlSurfaceView::class, ShadowRsAndroidNativePhysics::class, ShadowRsAndroidNative::class, ShadowGles20::class])
class LandscapeTrialHostRun : LoadedHostTest() {
    private val hour = 3600 * 1000L

    @Test
    fun theTrialLosesAtMostADayPerDayAndItsGuideOpens() {
        assertTrue(YoModel.licenseManager.isFree)
        val home = LocationInfos.get(HOME)
        home.landscapeId = OCEAN
        home.apply()
        val info = LandscapeInfoCollection.get(OCEAN)
        assertTrue(info.isPremium)
        val days = info.trialDaysCounter

        // The first start stamps the trial and shows its guide.
        assertTrue(start())
        assertEquals(days, info.trialDaysCounter)
        assertTrue(App.nowMillis() - info.getTrialTimestamp() < hour)
        // Within the day nothing changes; three days later one day is gone, no more.
        assertFalse(start())
        assertEquals(days, info.trialDaysCounter)
        stamp(info, -73)
        assertTrue(start())
        assertEquals(days - 1, info.trialDaysCounter)
        // A stamp ahead of the clock (the clock was set back) is reset to now, no day is taken.
        stamp(info, 48)
        assertFalse(start())
        assertEquals(days - 1, info.trialDaysCounter)
        assertTrue(info.getTrialTimestamp() in App.nowMillis() - hour..App.nowMillis())

        // A rewarded trial's days pass quietly until the last.
        LandscapeInfoRewardUtil.updateTrialModeAfterRewardedVideo(info, true)
        for (left in 2 downTo 1) {
            stamp(info, -25)
            assertFalse(start())
            assertEquals(left, info.trialDaysCounter)
        }
        stamp(info, -25)
        assertTrue(start())
        assertEquals(0, info.trialDaysCounter)

        // Another video, then the user's own purchase: no day is counted, no guide opens.
        LandscapeInfoRewardUtil.updateTrialModeAfterRewardedVideo(info, true)
        buy()
        stamp(info, -25)
        assertFalse(start())
        assertEquals(3, info.trialDaysCounter)
    }

    private fun stamp(info: LandscapeInfo, hours: Int) {
        info.setTrialTimestamp(App.nowMillis() + hours * hour)
        info.apply()
    }

    /** The test's own purchase through the store's billing (the stand-in answers unpaid otherwise). */
    private fun buy() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        YoModel.billingController.attach(StoreNames.getRuStore())
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "ru.vk.store" })
        RuStorePayClient.instance.getPurchaseInteractor().setTestPurchase(
            ProductPurchaseResult(OrderId("order-1"), PurchaseId("purchase-1"), ProductId("unlimited_yearly")))
        (YoModel.billingController.service as BillingFlow).launchPurchaseFlowWithOptions(activity, 1, "unlimited_yearly", null, "subs") { _: Any? -> }
        waitFor { !YoModel.licenseManager.isFree }
    }

    /**
     * Starts the main screen until it is ready and closes it; whether the trial guide was started
     * (the first guide that afterAppReady starts may cancel it at once, as on a device).
     */
    private fun start(): Boolean {
        ShadowLog.clear()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        waitFor(60) { (activity.supportFragmentManager.findFragmentById(R.id.dock) as? MainFragment)?.isAppReady == true }
        controller.pause().stop().destroy()
        return ShadowLog.getLogsForTag("GuideController").any { it.msg.contains(LandscapeTrialGuide::class.java.name) }
    }

    companion object {
        private const val OCEAN = "com.yowindow.ocean"
    }
}
