/*
 * Holds one location row of the search list: its identity, display texts, weather, menu items and
 * flags such as favorite, selected, pinned or suggestion. Every field can be changed and starts
 * empty, null or false.
 */
package yo.location.ui.mp.search

import yo.location.ui.mp.search.weather.Weather

class LocationItem(locationId: String) : SearchItem() {
    var locationId = locationId
    var name = ""
    var type = LocationType.NONE
    var originalType  = LocationType.NONE
    var title: String? = null
    var subtitle: String? = null
    var description: String? = null
    /** The link under the selected home row's button. */
    var linkText: String? = null
    var extra: String? = null
    var weather: Weather? = null
    var items: List<MenuItemModel> = arrayListOf()
    var target = false
    var airport = false
    var isWeatherLoading = false
    var isFavorite = false
    var isSelected = false
    var isPinned = false
    var isSuggestion = false

    override fun getLabel(): String {
        // A highlighted item reports "#home" as its label instead of its locationId.
        if (highlighted) return "#home"
        return locationId
    }

    override fun toString(): String {
        return "${locationId}, ${name}, isFav=${isFavorite}, isSug=${isSuggestion}"
    }

    enum class LocationType {
        NONE, TARGET, GEO_LOCATION, FAVORITE, AIRPORT, DRAG_HANDLE, RECENT
    }


}
