package yo.location.ui.mp.search

/**
 * The label is the banner ad id itself.
 */
class LocationKey(private val bannerAdId: String) : SearchItem() {
    override fun getLabel(): String = bannerAdId

    fun getBannerAdId(): String {
        return bannerAdId
    }

}
