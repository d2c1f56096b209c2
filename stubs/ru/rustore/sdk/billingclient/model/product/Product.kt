// Stand-in for the RuStore billing client (not the library): a store product. Prices are in
// hundredths of the currency unit.
package ru.rustore.sdk.billingclient.model.product

class Product(
    val productId: String,
    val currency: String?,
    val price: Int?,
    val priceLabel: String?,
    val subscription: ProductSubscription?,
)

class ProductSubscription(
    val introductoryPrice: String?,
    val introductoryPriceAmount: String?,
)
