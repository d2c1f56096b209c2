// Stand-in for the RuStore pay SDK (not the library): a store product, a purchase request and its
// answer.
package ru.rustore.sdk.pay.model

class Product(
    val productId: ProductId,
    val currency: Currency,
    val price: Price?,
    val amountLabel: AmountLabel,
)

class ProductPurchaseParams(
    val productId: ProductId,
    val quantity: Quantity?,
    val orderId: OrderId?,
    val developerPayload: DeveloperPayload?,
    val appUserId: String?,
    val appUserEmail: AppUserEmail?,
)

class ProductPurchaseResult(
    val orderId: OrderId?,
    val purchaseId: PurchaseId,
    val productId: ProductId,
)
