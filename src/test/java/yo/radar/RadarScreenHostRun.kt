package yo.radar

import android.content.pm.PackageInfo
import android.content.pm.ShortcutManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.SupportMapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import rs.lib.android.billing.BillingFlow
import rs.lib.mp.billing.StoreNames
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.PurchaseId
import yo.app.R
import yo.core.server.ServerConfig
import yo.host.LoadedHostTest
import yo.host.map.PlayServicesMaps
import yo.host.map.ShadowMapsModule
import yo.host.map.ShadowPlayServicesAvailability
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig

/**
 * The radar opens from the launcher shortcut the app pushes at its start, for its home. Its Google
 * map (on the stand-in Play services) shows the server's radar tiles for the frames of its
 * capabilities, and play moves through the frames. A free user's radar has its ad place, whose
 * banner is asked for and not filled; the user's purchase takes the place away.
 */
@Config(shadows = [ShadowPlayServicesAvailability::class, ShadowMapsModule::class])
class RadarScreenHostRun : LoadedHostTest() {
    init {
        // The radar's gateway and account, which remote config gives a device.
        mapOf("foreca_radar_base_url" to "http://radar.weatherapp.example/", YoRemoteConfig.FORECA_RADAR_ENABLED to "true",
            YoRemoteConfig.FORECA_RADAR_LOGIN to "stub-radar-user", YoRemoteConfig.FORECA_RADAR_PASSWORD to "stub-radar-password",
        ).forEach { (key, value) -> System.setProperty("remoteconfig.$key", value) }
    }

    @Before
    fun http() {
        ServerConfig.protocolPrefix = "http://"
    }

    @Test
    fun theRadarOpensFromItsShortcutWithTheAdPlaceUntilAPurchase() {
        val shortcut = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.single { it.id == "radar" }
        val activity = Robolectric.buildActivity(RadarActivity::class.java, shortcut.intent).setup().get()
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is RadarFragment }
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as RadarFragment
        assertEquals(51.51, fragment.userLocation.latitude, 0.01)
        assertNull(activity.supportFragmentManager.findFragmentByTag("GooglePlayServicesErrorDialog"))
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.map) is SupportMapFragment }
        waitFor { PlayServicesMaps.shownTiles() > 0 }
        val badge = activity.findViewById<TextView>(R.id.portrait_time_badge)
        val live = badge.text.toString()
        activity.findViewById<View>(R.id.top_button).performClick()
        waitFor { badge.text.toString() != live }

        // The consent platform needs none here, so the primary network is asked for a banner; it
        // has none to give: the place shows its stub offering to remove ads and holds no banner.
        val ads = activity.findViewById<ViewGroup>(R.id.ads_container)
        waitFor { ShadowLog.getLogs().any { it.msg.startsWith("onAdFailedToLoad, provider=admob") } }
        assertTrue(YoModel.ad.canRequestAds)
        assertEquals(View.VISIBLE, ads.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ads_stub).visibility)
        assertEquals(1, ads.childCount)
        assertFalse(YoModel.licenseManager.isUnlimited)

        YoModel.billingController.attach(StoreNames.getRuStore())
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "ru.vk.store" })
        RuStorePayClient.instance.getPurchaseInteractor().setTestPurchase(
            ProductPurchaseResult(OrderId("order-1"), PurchaseId("purchase-1"), ProductId("unlimited_yearly")))
        (YoModel.billingController.service as BillingFlow).launchPurchaseFlowWithOptions(activity, 1, "unlimited_yearly", null, "subs") { _: Any? -> }
        waitFor { ads.visibility == View.GONE }
        assertTrue(YoModel.licenseManager.isUnlimited)
    }
}
