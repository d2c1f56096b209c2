// Stand-in for the RuStore pay SDK's internals (not the library): declared from the calls of
// the in-tree copies of its pay.internal classes, with only the members they use.
package ru.rustore.sdk.pay.internal.purchase.result.domain

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType

internal sealed interface PurchaseResult {
    sealed interface Purchase : PurchaseResult {
        data class PurchaseFailure(
            val purchaseId: PurchaseId?,
            val invoiceId: InvoiceId?,
            val purchaseType: PurchaseType?,
            val throwable: Throwable,
        ) : Purchase
    }

    sealed interface Product : PurchaseResult {
        data class ProductPurchaseFailure(
            val orderId: OrderId?,
            val purchaseId: PurchaseId?,
            val productId: ProductId?,
            val invoiceId: InvoiceId?,
            val quantity: Int?,
            val purchaseType: PurchaseType?,
            val consumable: Boolean?,
            val productType: ProductType?,
            val throwable: Throwable,
        ) : Product
    }
}
