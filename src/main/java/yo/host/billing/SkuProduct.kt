/*
 * Adapts a legacy Play SkuDetails to SkuDetails2 by passing its fields straight through, with the
 * introductory price text and its amount in micros filling description and price value;
 * getSkuDetails returns the wrapped object for calls that need the native type.
 */
package yo.host.billing

import com.android.billingclient.api.SkuDetails
import rs.lib.mp.billing.SkuDetails2

class SkuProduct(private val skuDetails: SkuDetails): SkuDetails2 {

    override fun getSku2(): String {
        return skuDetails.priceCurrencyCode
    }

    override fun getPriceAmountMicros(): Long {
        return skuDetails.priceAmountMicros;
    }

    override fun getCurrencyCode(): String {
        return skuDetails.sku;
    }

    override fun getDescription(): String {
        return skuDetails.introductoryPrice;
    }

    override fun getPriceValue(): Long {
        return skuDetails.introductoryPriceAmountMicros;
    }

    override fun getPrice(): String {
        return skuDetails.price
    }

    fun getSkuDetails(): SkuDetails {
        return skuDetails;
    }
}
