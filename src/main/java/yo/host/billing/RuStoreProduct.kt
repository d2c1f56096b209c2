/*
 * Adapts a RuStore Product to SkuDetails2, reading values out of the SDK's wrappers; description
 * and price value are fixed at empty and zero.
 */
package yo.host.billing

import ru.rustore.sdk.pay.model.Product
import rs.lib.mp.billing.SkuDetails2

/**
 * Product is represented by SkuDetails in Google Play.
 * In Ru Store - it is just "Product".
 */
class RuStoreProduct(private val product: Product): SkuDetails2 {

    override fun getSku2(): String {
        return product.currency.value ?: ""
    }

    override fun getPriceAmountMicros(): Long {
        val priceUnits = checkNotNull(product.price).value.toLong()
        // Units are taken as hundredths: a price of 19900 gives 19900 * 1000000 / 100 = 199000000
        // micros; checkNotNull throws IllegalStateException when the product has no price.
        return (priceUnits * 1000 * 1000 / 100F).toLong()
    }

    override fun getCurrencyCode(): String {
        return product.productId.value
    }

    override fun getDescription(): String {
        return ""
    }

    override fun getPriceValue(): Long {
        return 0
    }

    override fun getPrice(): String {
        val price = product.amountLabel
        val value = price.value
        return value ?: ""
    }
}
