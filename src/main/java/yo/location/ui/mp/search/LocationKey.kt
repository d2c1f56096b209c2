/*
 * Search item whose label is its bannerAdId string.
 */
package yo.location.ui.mp.search

class LocationKey(val bannerAdId: String) : SearchItem() {
    override fun getLabel(): String = bannerAdId

}
