/*
 * Exercises LicenseManager against a fresh BillingModel. setUp attaches the platform context, puts
 * the build on the free tier with a new location manager, links the billing model to the licence
 * and starts it, so each test begins unpaid and with no trial start. The purchase test shows that
 * a purchase set on the billing model takes effect only after billing.apply(), and that clearing
 * it the same way makes the licence free again. The trial test moves trialStartGmt around the
 * present to probe the edges of the window.
 */
package yo.lib.mp.model

import android.app.Application
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.core.Platform
import rs.core.time.TimeUtil
import rs.lib.mp.billing.Purchase2
import yo.core.AppBuild
import yo.core.Tier
import yo.core.location.LocationManager2
import yo.lib.mp.model.billing.BillingModel

/**
 * Licence rules: nothing is paid until billing reports a purchase; the app trial lasts seven
 * calendar days and a start date in the future (clock set back) gives no trial.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LicenseManagerTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. Multiplying by 1000L makes the
     * product a Long, so sums like now - 7 * day stay in Long.
     */
    private val day = 24 * 3600 * 1000L
    private lateinit var billing: BillingModel
    private lateinit var license: LicenseManager

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        AppBuild.tier = Tier.FREE
        AppBuild.locationManager = LocationManager2()
        billing = BillingModel()
        license = LicenseManager()
        license.billingModel = billing
        license.start()
    }

    @Test
    fun unpaidUntilBillingReportsAPurchase() {
        assertTrue(license.isFree)
        assertFalse(license.isNoAdsPurchased)

        // A purchase of the unlimited_yearly sku with an order id; it is only pending until
        // apply().
        billing.setPurchase(Purchase2().apply { setSku("unlimited_yearly"); setOrderId("test-order") })
        assertTrue("a pending purchase changes nothing until applied", license.isFree)
        billing.apply()
        assertFalse(license.isFree)

        // Setting null and then applying withdraws the purchase.
        billing.setPurchase(null)
        billing.apply()
        assertTrue(license.isFree)
    }

    @Test
    fun trialLastsSevenDaysAndNotFromTheFuture() {
        assertFalse("no trial without a start", license.isTrial)
        val now = TimeUtil.gmtNow()
        // A start exactly seven days ago still counts as trial, while eight days ago does not.
        license.trialStartGmt = now - 7 * day
        assertTrue(license.isTrial)
        license.trialStartGmt = now - 8 * day
        assertFalse(license.isTrial)
        // A start two days ahead of now gives no trial.
        license.trialStartGmt = now + 2 * day
        assertFalse(license.isTrial)
        // resetTrialStart() makes the trial active again, and discardTrial() then ends it.
        license.resetTrialStart()
        assertTrue(license.isTrial)
        license.discardTrial()
        assertFalse(license.isTrial)
    }
}
