/*
 * Packs a landscape screen's arguments into a ParamsBundle. The location id, the geo flag, the
 * landscape item in serialized string form and the scroll-to-comments flag are always written.
 * geoLandscapeBinding and commentHex are written only when non-null, so readers must treat those
 * two keys as optional.
 */
package yo.landcape.ui.mp.organizer.controller

import rs.core.util.ParamsBundle
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem

object LandscapeArgsFactory {
    fun createArgs(
        locationId: String,
        isGeoLocation: Boolean,
        landscapeItem: LandscapeItem,
        scrollToComments: Boolean = false,
        geoLandscapeBinding: String? = null,
        commentHex: String? = null
    ): ParamsBundle {
        return ParamsBundle().apply {
            setString("locationId", locationId)
            setBoolean("isGeoLocation", isGeoLocation)
            if (geoLandscapeBinding != null) {
                setString("geoLandscapeBinding", geoLandscapeBinding)
            }
            setString("item", landscapeItem.serialize())
            if (commentHex != null) {
                setString("commentHex", commentHex)
            }
            setBoolean("scrollToComments", scrollToComments)
        }
    }
}
