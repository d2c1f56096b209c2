package yo.activity

import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.PointF
import android.net.Uri
import android.view.View
import android.widget.ListView
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import rs.lib.android.bitmap.ShadowBitmapUtil
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.model.AmountLabel
import ru.rustore.sdk.pay.model.Currency
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.Price
import ru.rustore.sdk.pay.model.Product
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.PurchaseId
import yo.activity.subscription.SubscriptionActivity
import yo.app.R
import yo.core.options.GeneralOptions
import yo.host.ui.landscape.MainScreenHostTest
import yo.host.ui.options.SettingsActivity
import yo.lib.mp.model.YoModel
import yo.ui.settings.WeatherSettingsActivity

/**
 * The main screen, started as the launcher starts it for a user with a home (again, after the user
 * left the app once): its overflow menu
 * opens and each item opens its screen; a swipe on the landscape moves the time; a switch changed in
 * the settings reaches the options the main screen reads; a free user is offered the full version
 * and shown ads until the user's purchase.
 */
@Config(shadows = [ShadowBitmapUtil::class])
class MainScreenHostRun : MainScreenHostTest() {
    private lateinit var fragment: MainFragment

    @Test
    fun theMenuOpensItsScreensSettingsReachTheOptionsAndAPurchaseEndsTheOfferAndAds() {
        // The user has left the app once: the closed screen lets the options go (they change below).
        startMainScreen()
        mainController.pause().stop().destroy()
        fragment = startMainScreen()

        // A free user: the offer heads the menu and the banner is on.
        assertTrue(YoModel.licenseManager.isFree)
        val ads = main.findViewById<View>(R.id.ads_container)
        assertEquals(View.VISIBLE, ads.visibility)
        val opened = mapOf(
            "buy_unlimited" to SubscriptionActivity::class.java.name,
            "settings" to SettingsActivity::class.java.name,
            "weather" to WeatherSettingsActivity::class.java.name,
            "radar" to "yo.radar.RadarActivity",
            "wallpaper" to "android.service.wallpaper.CHANGE_LIVE_WALLPAPER",
            "rate" to Intent.ACTION_VIEW,
        )
        for ((item, screen) in opened) {
            assertEquals(item, screen, screenOf(tap(item)))
        }
        // Help asks what went wrong; Landscape opens the organizer over the screen.
        assertEquals(null, tap("help"))
        val help = ShadowDialog.getLatestDialog()
        assertTrue(help.isShowing)
        help.dismiss()
        assertEquals(null, tap("landscape"))
        settle { organizer()?.isVisible == true }
        @Suppress("DEPRECATION")
        main.onBackPressed()
        settle { organizer()?.isVisible == false }

        // Share, Screenshot: after a GL frame paints the screenshot, the system's chooser opens to send it.
        assertEquals(null, tap("share"))
        val ways = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(ways).clickOnItem(shadowOf(ways).items.indexOf("Screenshot"))
        settle { shadowOf(main).peekNextStartedActivity() != null }
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = checkNotNull(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))
        assertEquals("image/jpeg", send.type)
        assertEquals("yo.free.fileprovider", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.authority)

        // A sideways swipe on the landscape moves the time.
        val clock = fragment.win.sceneModel.momentModel.clock
        touchGl(*Array(11) { PointF(200f + 30 * it, 800f) })
        settle { !onGl(fragment.win) { clock.isLive() } }

        // Full screen switched on in the settings: the main screen hides the system bars.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, checkNotNull(tap("settings"))).setup().get()
        settle { settings.supportFragmentManager.fragments.any { it is PreferenceFragmentCompat } }
        val screen = settings.supportFragmentManager.fragments.first { it is PreferenceFragmentCompat } as PreferenceFragmentCompat
        val fullScreen = checkNotNull(screen.findPreference<SwitchPreferenceCompat>("full_screen"))
        assertFalse(GeneralOptions.isImmersiveMode())
        fullScreen.performClick()
        settle { GeneralOptions.isImmersiveMode() }
        // The links bar can't be hidden by a free user: its switch offers the full version, once.
        checkNotNull(screen.findPreference<SwitchPreferenceCompat>("show_copyright_bar")).performClick()
        yo.test.idle()
        assertEquals(SubscriptionActivity::class.java.name, screenOf(shadowOf(settings).nextStartedActivity))
        assertEquals(null, shadowOf(settings).nextStartedActivity)
        val content = main.findViewById<View>(R.id.main_content)
        @Suppress("DEPRECATION")
        settle { content.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0 }

        // The user buys the yearly plan that the buy row offers, in the store this build bills through.
        val year = checkNotNull(YoModel.billingModel.yearlySku)
        RuStorePayClient.instance.getProductInteractor().setTestProducts(listOf(Product(ProductId(year), Currency("RUB"), Price(199000), AmountLabel("1990 ₽"))))
        RuStorePayClient.instance.getPurchaseInteractor().setTestPurchase(ProductPurchaseResult(OrderId("order-1"), PurchaseId("purchase-1"), ProductId(year)))
        shadowOf(main.packageManager).installPackage(PackageInfo().apply { packageName = "ru.vk.store" })
        val offer = Robolectric.buildActivity(SubscriptionActivity::class.java, checkNotNull(tap("buy_unlimited"))).setup().get()
        val subscribe = offer.findViewById<View>(R.id.button)
        settle { subscribe.isShown }
        subscribe.performClick()
        settle { ads.visibility == View.GONE }
        assertTrue(offer.isFinishing)
        assertTrue(YoModel.licenseManager.isUnlimited)
        openMenu()
        assertFalse(menuItems().contains("buy_unlimited"))
    }

    private fun menuItems() = fragment.overflowMenuController.viewModel.items.map { it.itemId }

    /** The menu as the screen's more button opens it. */
    private fun openMenu(): ListView {
        fragment.panelController.openMenu(2)
        yo.test.idle()
        val popup = checkNotNull(shadowOf(app).latestPopupWindow)
        assertTrue(popup.isShowing)
        return popup.contentView.findViewById<ListView>(R.id.overflow_menu_list)!!
    }

    private fun organizer() = fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)

    /** The app's activity that an intent starts, as the system resolves it, else its action (another app's screen). */
    private fun screenOf(intent: Intent?) = intent?.let { main.packageManager.resolveActivity(it, 0)?.activityInfo?.name ?: it.action }

    /** Taps the menu's item; the activity it starts, if any. */
    private fun tap(itemId: String): Intent? {
        val list = openMenu()
        val position = menuItems().indexOf(itemId)
        assertTrue(itemId, position >= 0)
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        yo.test.idle()
        return shadowOf(main).nextStartedActivity
    }
}
