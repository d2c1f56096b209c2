/*
 * Holds what the external payment screen shows: either purchase details assigned after
 * construction, or a product purchase given at construction.
 */
package ru.rustore.sdk.pay.internal.presentation.viewmodel.externalpayment

import ru.rustore.sdk.pay.internal.purchase.application.domain.PurchaseDetails
import ru.rustore.sdk.pay.internal.purchase.product.domain.ProductPurchase

internal sealed interface ExternalPaymentState {

    sealed class Purchase : ExternalPaymentState {

        /**
         * Late-initialised, so reading it before assignment throws
         * UninitializedPropertyAccessException.
         */
        lateinit var purchase: PurchaseDetails
    }

    data class Product(val purchase: ProductPurchase) : ExternalPaymentState
}
