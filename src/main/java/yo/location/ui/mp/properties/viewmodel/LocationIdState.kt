/*
 * Holds whether a location ID should be displayed and, for a non-null ID, its translated label and
 * denormalized text.
 */
package yo.location.ui.mp.properties.viewmodel

import rs.core.locale.LocalizedStrings
import yo.core.location.GeoIds

class LocationIdState {
    var hasLocationId = false
        private set
    /**
     * label and text are only assigned when a non-null ID is passed, so reading them earlier
     * throws.
     */
    lateinit var label: String
    lateinit var text: String

    fun setLocationId(locationId: String?) {
        hasLocationId = locationId != null
        if (locationId != null) {
            label = LocalizedStrings.translate("Location ID")
            text = GeoIds.denormalize(locationId)
        }
    }
}
