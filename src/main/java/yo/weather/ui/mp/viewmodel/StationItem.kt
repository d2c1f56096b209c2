/*
 * List row for a weather station with its provider, distance, position and flags. distanceText
 * formats the distance for display, and isAerisLocation tests the aeris case only once.
 */
package yo.weather.ui.mp.viewmodel

import rs.core.locale.LocalizedStrings
import rs.core.unit.UnitSystems
import yo.core.location.LocationInfo2

class StationItem(
    id: String,
    name: String,
    val providerId: String,
    location: LocationInfo2?
) : IdentifiedListItem(ItemType.TYPE_STATION, id, name, null) {

    var location: LocationInfo2? = location

    /**
     * NaN means unknown and gives an empty distanceText; any other value is multiplied by 1000
     * before formatting.
     */
    var distance = Float.NaN
    val distanceText: String
        get() {
            if (distance.isNaN()) return ""
            var result = UnitSystems.formatAspectValue("distance", distance * 1000, true)
            result = LocalizedStrings.translate("Distance") + " - " + result
            return result
        }

    var country: String? = null

    var favorite = false

    var note = ""

    var available = false

    var latitude: Double = 0.0

    var longitude: Double = 0.0

    /**
     * Computed on the first read of isAerisLocation, so later changes to location do not change
     * the result.
     */
    private val aerisCheck by lazy {
        checkAeris(this)
    }

    val isAerisLocation get() = aerisCheck

    override fun toString(): String {
        return super.toString() + ": " + itemId + "/" + providerId
    }

    companion object {
        /**
         * True only for provider "aeris" with a non-null location that reports isPwsOrMadis and
         * has no id.
         */
        private fun checkAeris(item: StationItem): Boolean {
            if ("aeris" != item.providerId) return false

            if (item.location == null || !item.location!!.isPwsOrMadis) return false

            if (item.location!!.hasId()) return false

            return true
        }
    }
}
