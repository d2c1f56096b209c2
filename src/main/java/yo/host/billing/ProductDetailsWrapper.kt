/*
 * Adapts Google Play ProductDetails to the shared billing interfaces: the product reads as
 * ProductDetails2 and as a PurchaseInfo entry, each subscription offer as a PurchaseResult, and
 * each offer's pricing phases as a ProductList of PurchaseInfo items. The nested lists are built
 * lazily on first access and cached, so repeated calls return the same list objects.
 */
package yo.host.billing

import com.android.billingclient.api.ProductDetails
import rs.lib.mp.billing.ProductDetails2
import rs.lib.mp.billing.ProductList
import rs.lib.mp.billing.PurchaseInfo
import rs.lib.mp.billing.PurchaseResult

/**
 * Wrapper for Google Play [ProductDetails]; [nativeDetails] gives the wrapped object to calls that
 * need the native type.
 */
class ProductDetailsWrapper(val nativeDetails: ProductDetails): ProductDetails2, PurchaseInfo {

    override fun getProductId2(): String {
        return nativeDetails.productId;
    }

    /** As an entry of the service's product list (BillingService.getPurchaseHistory): its id, no time or token. */
    override fun getProductId3(): String = nativeDetails.productId

    /**
     * No purchase time or token: this entry describes a product, not a purchase.
     */
    override fun getPurchaseTime(): Long = 0

    override fun getToken(): String? = null

    class PricingPhaseWrapper(private val nativePhase: ProductDetails.PricingPhase): PurchaseInfo {
        /**
         * The PurchaseInfo slots carry phase data: currency code as the id, price in micros as the
         * time (a price of 1.99 gives 1990000), and the formatted price as the token.
         */
        override fun getProductId3(): String = nativePhase.priceCurrencyCode
        override fun getPurchaseTime(): Long = nativePhase.priceAmountMicros
        override fun getToken(): String = nativePhase.formattedPrice
    }

   class PricingPhasesWrapper(private val nativePhases: ProductDetails.PricingPhases):
       ProductList {

        private val phases: List<PurchaseInfo> by lazy {
            val nativeList: List<ProductDetails.PricingPhase> = nativePhases.pricingPhaseList
            val list = mutableListOf<PurchaseInfo>()
            for (nativePhase in nativeList) {
                list.add(PricingPhaseWrapper(nativePhase));
            }
            list
        }

        override fun getItems(): List<PurchaseInfo> = phases

   }

    class SubscriptionOfferWrapper(private val nativeOffer: ProductDetails.SubscriptionOfferDetails): PurchaseResult {
        /**
         * The offer id fills the status slot; Play gives null for a base plan's default offer.
         */
        override fun getStatus(): String? {
            return nativeOffer.offerId
        }

        override fun getProducts(): ProductList {
            return phases
        }

        private val phases: PricingPhasesWrapper by lazy {
            PricingPhasesWrapper(nativeOffer.pricingPhases)
        }

    }

    /**
     * Null when Play returns no subscription offers, as for one-time products; otherwise one
     * wrapper per offer, in Play's order.
     */
    private val offerList: MutableList<PurchaseResult>? by lazy {
        val nativeOffers = nativeDetails.subscriptionOfferDetails
        if (nativeOffers != null) {
            val offers = mutableListOf<PurchaseResult>()
            for (nativeOffer in nativeOffers) {
                offers.add(SubscriptionOfferWrapper(nativeOffer));
            }
            offers;
        }
        else null
    }

    override fun getOffers(): List<PurchaseResult>? {
        return offerList
    }
}
