package yo.host.billing

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.Platform
import rs.lib.android.billing.BillingFlow
import rs.lib.mp.billing.StoreNames
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.PurchaseId
import yo.app.BillingSetup
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.loadedRemoteConfig

/** RuStore purchases through the program's factory and billing controller; the store stand-in answers unpaid. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BillingFlowTest {
    private lateinit var activity: Activity
    private lateinit var service: BillingFlow

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        YoModel.remoteConfig = loadedRemoteConfig()
        BillingSetup.installBillingFactory()
        YoModel.billingController.attach(StoreNames.getRuStore())
        service = YoModel.billingController.service as BillingFlow
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "ru.vk.store" })
    }

    @After
    fun tearDown() {
        RuStorePayClient.instance.getPurchaseInteractor().setTestPurchase(null)
        YoModel.billingModel.setPurchase(null)
        YoModel.billingModel.apply()
    }

    private fun buy(answer: ProductPurchaseResult?) {
        RuStorePayClient.instance.getPurchaseInteractor().setTestPurchase(answer)
        service.launchPurchaseFlowWithOptions(activity, 1, "unlimited_yearly", null, "subs") { _: Any? -> }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun purchaseCountsOnlyWhenTheStoreAnswersWithIt() {
        buy(null)
        assertTrue(service.getPurchases().isEmpty())
        assertFalse(YoModel.billingModel.isUnlimitedSubscribed)

        buy(ProductPurchaseResult(OrderId("order-1"), PurchaseId("purchase-1"), ProductId("unlimited_yearly")))
        val purchase = checkNotNull(YoModel.billingModel.purchase)
        assertTrue(YoModel.billingModel.isUnlimitedSubscribed)
        assertEquals("unlimited_yearly", purchase.getSku())
        assertEquals("order-1", purchase.getOrderId())
    }

    @Test
    fun answerWithoutPurchaseIdIsNotCounted() {
        buy(ProductPurchaseResult(OrderId("order-2"), PurchaseId(""), ProductId("unlimited_yearly")))
        assertTrue(service.getPurchases().isEmpty())
        assertFalse(YoModel.billingModel.isUnlimitedSubscribed)
    }
}
