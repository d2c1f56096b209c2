/*
 * Packs a location id, its geo-location flag and a category serialized to JSON into a ParamsBundle
 * under the keys that LandscapeCategoryViewModel.startWithArgs reads back.
 */
package yo.landcape.ui.mp.category

import rs.core.util.ParamsBundle
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem

object CategoryArgsFactory {
    fun createArgs(locationId: String, isGeoLocation: Boolean, categoryItem: CategoryViewItem) = ParamsBundle().apply {
        putString("locationId", locationId)
        putBoolean("isGeoLocation", isGeoLocation)
        putString("categoryItem", categoryItem.toJson())
    }
}
