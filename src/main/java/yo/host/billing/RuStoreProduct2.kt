/*
 * Adapts a RuStore billing-client Product to the SkuDetails2 interface. Each value is read
 * directly from the wrapped product, and price amounts are converted to micros by treating them as
 * hundredths.
 */
package yo.host.billing

import rs.lib.mp.billing.SkuDetails2

import ru.rustore.sdk.billingclient.model.product.Product

class RuStoreProduct2(private val ruProduct: Product) : SkuDetails2 {
    override fun getSku2(): String {
        return ruProduct.currency ?: ""
    }

    override fun getPriceAmountMicros(): Long {
        // Multiplies by one million and divides by 100, so a price of 199 becomes 1,990,000
        // micros. checkNotNull throws if the price is null.
        return (checkNotNull(ruProduct.price).toInt() * 1000L * 1000 / 100.0f)
            .toLong()
    }

    override fun getCurrencyCode(): String {
        return ruProduct.productId
    }

    override fun getDescription(): String {
        return ruProduct.subscription?.introductoryPrice ?: ""
    }

    override fun getPriceValue(): Long {
        // Returns 0 when there is no subscription or no introductory price amount. Otherwise it
        // applies the same hundredths-to-micros conversion as getPriceAmountMicros.
        val subscription = ruProduct.subscription
        return if (subscription != null) {
            val price = subscription.introductoryPriceAmount
            if (price != null)
                price.toLong()
                .times(1000L)
                .times(1000L)
                .div(100.0f)
                .toLong()
            else 0L
        }
        else 0L
    }

    override fun getPrice(): String {
        return ruProduct.priceLabel ?: ""
    }
}
