package yo.location.ui.mp.search

/**
 * The label is the banner ad id itself.
 */
class LocationKey(private val bannerAdId: String) : SearchItem() {
    override val label: String
        get() = bannerAdId

    fun getBannerAdId(): String {
        return bannerAdId
    }

}
