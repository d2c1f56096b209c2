/*
 * Keeps the purchase active when the view model is built and exposes it as a read-only state
 * stream. It also turns errors into failure results built from that purchase. Construction depends
 * on the shared service locator and on which purchase is active. It throws if the client was never
 * initialised or if no purchase is active. The state is fixed at construction: the subject is
 * seeded once and never given a new value here.
 */
package ru.rustore.sdk.pay.internal.presentation.viewmodel.externalpayment

import androidx.lifecycle.ViewModel
import ru.rustore.sdk.pay.internal.di.ServiceLocator
import ru.rustore.sdk.pay.internal.purchase.active.domain.ActivePurchase
import ru.rustore.sdk.pay.internal.purchase.result.domain.PurchaseResult
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.subject.BehaviorSubject
import ru.rustore.sdk.reactive.subject.StateObservable
import ru.rustore.sdk.reactive.subject.asStateObservable

internal class ExternalPaymentViewModel(
    val purchaseId: PurchaseId
) : ViewModel() {

    /**
     * Resolved when the view model is built, so creating it before the client exists throws
     * RuStorePayClientNotCreated.
     */
    internal val serviceLocator =
        ServiceLocator.instance ?: throw RuStorePaymentException.RuStorePayClientNotCreated(
            "To get an instance of the RuStorePayClient, you must first initialize it"
        )

    private var subscription: Disposable? = null

    private val purchaseSubject: BehaviorSubject<ExternalPaymentState>
    val purchaseState: StateObservable<ExternalPaymentState>

    init {
        // Both state fields are assigned in the product branch, and the null branch throws. Every
        // instance that finishes construction therefore holds a product state.
        when (val activePurchase = serviceLocator.activePurchaseSource.currentPurchase()) {
            is ActivePurchase.ActiveProductPurchase -> {
                val purchase = serviceLocator.productPurchaseSource.currentProductPurchase()
                // The active purchase says it is a product, but the product purchase source can
                // still return null. That case fails with IllegalArgumentException instead of
                // seeding a null state.
                requireNotNull(purchase)
                purchaseSubject = BehaviorSubject(ExternalPaymentState.Product(purchase))
                purchaseState = purchaseSubject.asStateObservable()
            }
            null -> throw RuStorePaymentException.RuStorePayInvalidActivePurchase()
        }
    }

    /**
     * Reads the subject's current value and copies that purchase's identifiers into the matching
     * failure type, with the given error attached.
     */
    internal fun toPurchaseResult(error: Throwable): PurchaseResult {
        return when (val state = purchaseSubject.value) {
            is ExternalPaymentState.Purchase -> {
                // For the Purchase branch this read throws if the details were never assigned.
                val purchaseDetailsFlow = state.purchase
                PurchaseResult.Purchase.PurchaseFailure(
                    purchaseId = purchaseDetailsFlow.purchaseId,
                    invoiceId = purchaseDetailsFlow.invoiceId,
                    purchaseType = purchaseDetailsFlow.purchaseType,
                    throwable = error
                )
            }
            is ExternalPaymentState.Product -> {
                val result = state.purchase
                PurchaseResult.Product.ProductPurchaseFailure(
                    orderId = result.orderId,
                    purchaseId = result.purchaseId,
                    productId = result.productId,
                    invoiceId = result.invoiceId,
                    quantity = result.purchaseQuantity.quantity,
                    purchaseType = result.purchaseType,
                    consumable = result.consumable,
                    productType = result.productType,
                    throwable = error
                )
            }
        }
    }

    override fun onCleared() {
        subscription?.dispose()
        super.onCleared()
    }
}
