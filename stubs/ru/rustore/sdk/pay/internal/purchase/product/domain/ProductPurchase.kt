// Stand-in for the RuStore pay SDK's internals (not the library): declared from the calls of
// the in-tree copies of its pay.internal classes, with only the members they use.
// A source answers with the purchase it was made with.
package ru.rustore.sdk.pay.internal.purchase.product.domain

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.Quantity

internal class ProductPurchase(
    val orderId: OrderId?,
    val purchaseId: PurchaseId,
    val productId: ProductId,
    val invoiceId: InvoiceId,
    val purchaseQuantity: Quantity,
    val purchaseType: PurchaseType,
    val consumable: Boolean,
    val productType: ProductType?,
    val type: ProductType,
)

internal class ProductPurchaseSource(private val purchase: ProductPurchase?) {
    fun current(): ProductPurchase? = purchase

    fun currentProductPurchase(): ProductPurchase? = purchase
}

internal fun interface ProductPurchaseUpdater {
    fun update(purchaseId: PurchaseId)
}
