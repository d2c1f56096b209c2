/*
 * Builds the payment method screen's analytics event from the purchase active at each call, not at
 * construction. A product purchase yields its mapped product type, invoice id and purchase id.
 */
package ru.rustore.sdk.pay.internal.presentation.viewmodel.paymentmethod

import ru.rustore.sdk.pay.internal.presentation.analytics.AnalyticsProductTypeMapper
import ru.rustore.sdk.pay.internal.presentation.analytics.PurchaseAnalyticsEvent
import ru.rustore.sdk.pay.internal.purchase.active.domain.ActivePurchase

internal class PaymentMethodAnalyticsFactory(
    private val viewModel: PaymentMethodViewModel
) : () -> PurchaseAnalyticsEvent {

    override fun invoke(): PurchaseAnalyticsEvent {
        val activePurchase =
            viewModel.serviceLocator.activePurchaseSource.currentPurchase()
        return when (activePurchase) {
            is ActivePurchase.ActiveProductPurchase -> {
                val productPurchase = viewModel.serviceLocator.productPurchaseSource.currentProductPurchase()
                // Throws IllegalArgumentException when a product purchase is active but none is
                // stored.
                requireNotNull(productPurchase)
                PurchaseAnalyticsEvent(
                    AnalyticsProductTypeMapper.map(productPurchase.productType),
                    productPurchase.invoiceId,
                    productPurchase.purchaseId
                )
            }

            null -> {
                // With no active purchase this throws IllegalStateException, so it must only be
                // invoked while a purchase is in progress.
                error("Wrong active purchase type")
            }
        }
    }
}
