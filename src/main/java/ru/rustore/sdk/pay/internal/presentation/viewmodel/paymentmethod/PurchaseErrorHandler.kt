/*
 * Error callback for the payment method screen. For an active product purchase it shows a product
 * failure result on the navigation router. For any other active purchase it ignores the error.
 */
package ru.rustore.sdk.pay.internal.presentation.viewmodel.paymentmethod

import ru.rustore.sdk.pay.internal.purchase.active.domain.ActivePurchase
import ru.rustore.sdk.pay.internal.purchase.result.domain.PurchaseResult

internal class PurchaseErrorHandler(
    private val activePurchase: ActivePurchase,
    private val viewModel: PaymentMethodViewModel
) : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        // The active purchase is fixed when the handler is created, but the product purchase is
        // read again on every call.
        when (activePurchase) {
            is ActivePurchase.ActiveProductPurchase -> {
                // A missing product purchase is tolerated here. Every field then becomes null and
                // only the throwable reaches the result.
                val productPurchase =
                    viewModel.serviceLocator.productPurchaseSource.currentProductPurchase()
                // The arguments are positional and follow the order that the view model passes by
                // name: order id, purchase id, product id, invoice id, quantity, purchase type,
                // consumable, product type, throwable.
                viewModel.navigationRouter().showPurchaseResult(
                    PurchaseResult.Product.ProductPurchaseFailure(
                        productPurchase?.orderId,
                        productPurchase?.purchaseId,
                        productPurchase?.productId,
                        productPurchase?.invoiceId,
                        productPurchase?.purchaseQuantity?.quantity,
                        productPurchase?.purchaseType,
                        productPurchase?.consumable,
                        productPurchase?.productType,
                        throwable
                    )
                )
            }

            else -> Unit
        }
    }
}
