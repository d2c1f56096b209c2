package yo.lib.mp.model

/**
 * The app's page in the store, as the Play links elsewhere in the app give it.
 */
object StoreUtil {
    private const val PRODUCT_PAGE_URL =
        "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"

    fun getProductPageUrl(): String = PRODUCT_PAGE_URL

    /**
     * Ratings are given on the product page.
     */
    fun getProductRatePageUrl(): String = PRODUCT_PAGE_URL

    fun getShortDownloadFreeUrl(): String = PRODUCT_PAGE_URL
}
