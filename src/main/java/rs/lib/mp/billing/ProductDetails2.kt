package rs.lib.mp.billing

interface ProductDetails2 {
    fun getProductId2(): String

    fun getOffers(): List<PurchaseResult>?

    companion object ProductDetailsHelper {
        /**
         * First pricing phase of the first offer, or null when there is none.
         */
        fun firstPricingPhase(productDetails: ProductDetails2): PurchaseInfo? {
            var result: PurchaseInfo? = null
            productDetails.getOffers()?.firstOrNull()?.products?.items?.let {
                result = it.firstOrNull() as PurchaseInfo?
            }
            return result
        }
    }
}
