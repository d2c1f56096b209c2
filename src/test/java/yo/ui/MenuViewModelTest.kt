package yo.ui

import android.app.Application
import android.os.Looper
import android.view.View
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.Platform
import rs.lib.mp.billing.Purchase2
import yo.app.view.ads.AndroidBannerController
import yo.core.AppBuild
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.loadedRemoteConfig

/**
 * The main screen's licence checks, on the models the screen builds its menu and banner from: the
 * full version is offered and ads are shown only to a free user out of the trial. Billing answers
 * unpaid; the purchase is the test's own call.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MenuViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val london = checkNotNull(LocationInfo.parse(
        """{"server":{"id":"gn:2643743","name":"London","latitude":"51.51","longitude":"-0.13","e_time_zone":"0:00"}}"""))

    @Before
    fun setUp() {
        Platform.attachContext(app)
        AppBuild.locationManager = YoModel.locationManager
        // A loaded remote config that holds no keys.
        YoModel.remoteConfig = loadedRemoteConfig()
        // As YoModel.start joins them.
        YoModel.licenseManager.billingModel = YoModel.billingModel
        YoModel.licenseManager.start()
        // The menu is built on a loaded model with a selected location (its surprises read the
        // location's landscape).
        // The licence is kept in the options, so they are loaded first, as the host load does.
        YoModel.options.loadTask?.start()
        YoModel.buildAsyncAccess().post { }
        for (i in 0 until 400) {
            if (YoModel.loadTask.isFinished && YoModel.options.isLoaded()) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertTrue(YoModel.loadTask.isFinished)
        LocationInfos.put(london)
        YoModel.locationManager.selectedId = london.id
    }

    @After
    fun tearDown() {
        YoModel.billingModel.setPurchase(null)
        YoModel.billingModel.apply()
        YoModel.licenseManager.discardTrial()
        YoModel.locationManager.selectedId = null
        LocationInfos.reset()
    }

    /** The overflow menu's items as OverflowMenuController builds them for a location. */
    private fun menuItems(): List<String> {
        val model = MenuViewModel()
        model.locationInfo = london
        model.mode = 1
        model.buildItems()
        return model.items.map { it.itemId }
    }

    @Test
    fun onlyAFreeUserOutOfTrialIsOfferedTheFullVersionAndSeesAds() {
        val banner = AndroidBannerController("ca-app-pub-0000000000000000/0000000000", app, View(app))
        val license = YoModel.licenseManager
        assertTrue(license.isFree)
        val free = menuItems()
        assertTrue(free.containsAll(listOf("buy_unlimited", "settings", "weather", "landscape", "help")))
        assertTrue(banner.isVisible)

        license.resetTrialStart()
        assertFalse("buy_unlimited" in menuItems())
        assertFalse(banner.isVisible)
        license.discardTrial()

        YoModel.billingModel.setPurchase(Purchase2().apply { setSku("unlimited_yearly"); setOrderId("test-order") })
        YoModel.billingModel.apply()
        assertFalse(license.isFree)
        val paid = menuItems()
        assertFalse("buy_unlimited" in paid)
        assertTrue("settings" in paid)
        assertFalse(banner.isVisible)
    }

    @Test
    fun settingTheModeBuildsTheItemsOfThatMode() {
        val model = MenuViewModel()
        model.locationInfo = london
        model.mode = 2
        assertTrue("report_weather" in model.items.map { it.itemId })
    }
}
