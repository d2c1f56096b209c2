package yo.landcape.ui.mp.organizer.viewmodel.repository

import rs.core.locale.LocalizedStrings
import yo.core.location.LocationInfo
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * The "near" category: the landscape bound to the organizer's location, when it names one
 * ("#global" and the default name none).
 */
class LocationLandscapeRepository : LandscapeFilter {
    private var locationInfo: LocationInfo? = null

    fun setLocationInfo(info: LocationInfo) {
        locationInfo = info
    }

    override fun filter(items: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val landscapeId = locationInfo?.landscapeId ?: return items
        if (landscapeId.startsWith("#")) return items
        val category = CategoryViewItem("near", LocalizedStrings.translate("Location"))
        val item = LandscapeItem("near", landscapeId)
        item.landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)
        // A server landscape's manifest may still be on its way (the organizer lists again as it comes).
        item.title = item.landscapeInfo?.takeIf { it.hasManifest }?.manifest?.name
        item.isSelected = true
        category.items.add(item)
        items.add(category)
        return items
    }
}
