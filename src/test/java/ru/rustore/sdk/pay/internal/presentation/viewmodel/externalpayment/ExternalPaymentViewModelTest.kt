/*
 * Checks how ExternalPaymentViewModel depends on the ServiceLocator singleton. Building it with no
 * locator set throws RuStorePayClientNotCreated, and building it when the locator has no active
 * purchase throws RuStorePayInvalidActivePurchase. When a product purchase is active,
 * PurchaseCheckingErrorHandler turns a check error into a ProductPurchaseFailure, which reaches
 * the locator's result callback. Each test installs its own locator, and the singleton is cleared
 * after every test.
 */
package ru.rustore.sdk.pay.internal.presentation.viewmodel.externalpayment

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.rustore.sdk.pay.internal.di.ServiceLocator
import ru.rustore.sdk.pay.internal.payment.type.data.PaymentTypeDataSource
import ru.rustore.sdk.pay.internal.payment.type.data.PaymentTypeRepository
import ru.rustore.sdk.pay.internal.payment.type.domain.SetPaymentTypeUseCase
import ru.rustore.sdk.pay.internal.presentation.analytics.AnalyticsSender
import ru.rustore.sdk.pay.internal.presentation.analytics.PaySheetAnalytics
import ru.rustore.sdk.pay.internal.presentation.navigation.FragmentContext
import ru.rustore.sdk.pay.internal.presentation.navigation.PaySheetRouter
import ru.rustore.sdk.pay.internal.purchase.active.domain.ActivePurchase
import ru.rustore.sdk.pay.internal.purchase.active.domain.ActivePurchaseSource
import ru.rustore.sdk.pay.internal.purchase.product.domain.ProductPurchase
import ru.rustore.sdk.pay.internal.purchase.product.domain.ProductPurchaseSource
import ru.rustore.sdk.pay.internal.purchase.result.domain.PurchaseResult
import ru.rustore.sdk.pay.internal.user.data.UserDataProvider
import ru.rustore.sdk.pay.internal.user.data.UserRepository
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.Quantity
import ru.rustore.sdk.pay.model.RuStorePaymentException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExternalPaymentViewModelTest {
    /**
     * Records every PurchaseResult passed to the locator's fourth callback. JUnit makes a new test
     * instance per test, so each test starts with an empty list.
     */
    private val shown = mutableListOf<PurchaseResult>()

    @After
    fun dropServiceLocator() {
        // Without this reset, a locator left by one test would stop the next test's constructor
        // from throwing RuStorePayClientNotCreated, so the result would depend on test order.
        ServiceLocator.instance = null
    }

    /**
     * Both purchase sources answer with the values passed in, and the remaining collaborators are
     * no-op lambdas or objects built over empty repositories. Only the result callback has an
     * effect the tests observe.
     */
    private fun serviceLocator(activePurchase: ActivePurchase?, purchase: ProductPurchase?) = ServiceLocator(
        ActivePurchaseSource(activePurchase),
        ProductPurchaseSource(purchase),
        { },
        { result -> shown += result },
        SetPaymentTypeUseCase(PaymentTypeRepository(PaymentTypeDataSource())),
        PaySheetRouter({ _, _ -> }, FragmentContext(null)),
        PaySheetAnalytics(AnalyticsSender({ _, _, _, _ -> }, RuntimeEnvironment.getApplication()), UserDataProvider(UserRepository())),
    )

    @Test(expected = RuStorePaymentException.RuStorePayClientNotCreated::class)
    fun refusesToStartBeforeThePayClientIsCreated() {
        // No locator is installed here, so the constructor itself must throw.
        ExternalPaymentViewModel(PurchaseId("purchase-1"))
    }

    @Test(expected = RuStorePaymentException.RuStorePayInvalidActivePurchase::class)
    fun refusesToStartWithoutAnActivePurchase() {
        // A null active purchase makes construction fail before any handler can be invoked.
        ServiceLocator.instance = serviceLocator(null, null)
        ExternalPaymentViewModel(PurchaseId("purchase-1"))
    }

    @Test
    fun aFailedCheckShowsTheProductPurchaseFailureWithTheError() {
        val purchase = ProductPurchase(
            OrderId("order-1"), PurchaseId("purchase-1"), ProductId("sku"), InvoiceId("invoice-1"), Quantity(2),
            PurchaseType("one_step"), true, ProductType("consumable"), ProductType("consumable")
        )
        ServiceLocator.instance = serviceLocator(ActivePurchase.ActiveProductPurchase(), purchase)
        val error = IllegalStateException("check failed")

        // The handler receives the view model under test and is called directly with the error, as
        // a failed purchase check would call it.
        PurchaseCheckingErrorHandler(ExternalPaymentViewModel(PurchaseId("purchase-1"))).invoke(error)

        // Built from the same values as the purchase, but the quantity is the plain number 2
        // instead of Quantity(2), only one product type is included and the error is added last.
        val expected = PurchaseResult.Product.ProductPurchaseFailure(
            OrderId("order-1"), PurchaseId("purchase-1"), ProductId("sku"), InvoiceId("invoice-1"), 2,
            PurchaseType("one_step"), true, ProductType("consumable"), error
        )
        // Exactly one result must arrive, so a duplicate or missing callback fails the test.
        assertEquals(listOf(expected), shown)
    }
}
