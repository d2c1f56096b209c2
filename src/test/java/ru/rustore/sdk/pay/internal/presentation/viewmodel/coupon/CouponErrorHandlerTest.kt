/*
 * Checks how CouponErrorHandler turns a failure into coupon view-model state and an analytics
 * event. The lazily built view model records each sent event name and its params in events. Its
 * purchase supplies the consumable product type and the invoice id seen in the logged params. An
 * UnknownHostException leads to a connection-error state that keeps the coupon id, purchase id and
 * coupon list, logged with an empty message; another exception returns to the coupon content and
 * logs the exception's message.
 */
package ru.rustore.sdk.pay.internal.presentation.viewmodel.coupon

import android.app.Application
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.rustore.sdk.pay.internal.presentation.analytics.AnalyticsSender
import ru.rustore.sdk.pay.internal.presentation.analytics.PaySheetAnalytics
import ru.rustore.sdk.pay.internal.presentation.navigation.FragmentContext
import ru.rustore.sdk.pay.internal.presentation.navigation.PaySheetRouter
import ru.rustore.sdk.pay.internal.purchase.active.domain.ActivePurchase
import ru.rustore.sdk.pay.internal.purchase.active.domain.ActivePurchaseSource
import ru.rustore.sdk.pay.internal.purchase.product.domain.ProductPurchase
import ru.rustore.sdk.pay.internal.purchase.product.domain.ProductPurchaseSource
import ru.rustore.sdk.pay.internal.user.data.UserDataProvider
import ru.rustore.sdk.pay.internal.user.data.UserRepository
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.Quantity

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CouponErrorHandlerTest {
    /**
     * Each analytics send appends its event name and params, in order.
     */
    private val events = mutableListOf<Pair<String, Map<String, String>>>()
    private val purchaseId = PurchaseId("purchase-1")
    private val couponId = CouponId()
    private val coupons = arrayListOf(Coupon())

    private val viewModel: CouponViewModel by lazy {
        // The callback ignores its first two arguments and records only the name and params.
        val sender = AnalyticsSender({ _, _, name, params -> events += name to params }, RuntimeEnvironment.getApplication())
        // Invoice invoice-1 and product type consumable are the two purchase values expected in
        // the logged params.
        val purchase = ProductPurchase(
            null, purchaseId, ProductId("sku"), InvoiceId("invoice-1"), Quantity(1), PurchaseType("one_step"), true,
            null, ProductType("consumable")
        )
        // Every dependency is handed over already built through lazyOf, and the router's callback
        // does nothing.
        CouponViewModel(
            CouponDependencies(
                lazyOf(PaySheetAnalytics(sender, UserDataProvider(UserRepository()))),
                lazyOf(ActivePurchaseSource(ActivePurchase.ActiveProductPurchase())),
                lazyOf(ProductPurchaseSource(purchase)),
                lazyOf(PaySheetRouter({ _, _ -> }, FragmentContext(null))),
            )
        )
    }

    @Test
    fun aConnectionFailureKeepsTheEnteredCouponAndLogsTheScreenWithAnEmptyMessage() {
        CouponErrorHandler(viewModel, couponId, purchaseId, coupons).invoke(UnknownHostException())

        assertEquals(CouponState.ConnectionError(couponId, purchaseId, coupons), viewModel.stateStore.value)
        val expected = mapOf("rustore_payment" to "consumable", "invoiceId" to "invoice-1", "error_message" to "")
        // Exactly one event is sent: the coupon sheet error with these three params.
        assertEquals(listOf("paySheetCouponSheet.error" to expected), events)
    }

    @Test
    fun anyOtherFailureReturnsToTheCoupons() {
        CouponErrorHandler(viewModel, couponId, purchaseId, coupons).invoke(IllegalStateException("coupon expired"))

        assertEquals(CouponState.Content(coupons, purchaseId), viewModel.stateStore.value)
        // single() also checks that exactly one event was sent, and its message is the exception's
        // message.
        assertEquals("coupon expired", events.single().second["error_message"])
    }
}
