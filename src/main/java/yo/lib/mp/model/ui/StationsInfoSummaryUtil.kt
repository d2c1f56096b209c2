package yo.lib.mp.model.ui

import yo.core.location.LocationInfo2

/**
 * The one-line label of a weather station in the weather settings: its name with its display id
 * in brackets, or whichever of the two it has.
 */
object StationsInfoSummaryUtil {
    @JvmStatic
    fun buildStationSummary(station: LocationInfo2): String {
        val name = station.name
        val id = station.displayId
        return when {
            name.isNullOrEmpty() -> id ?: ""
            id.isNullOrEmpty() || id == name -> name
            else -> "$name ($id)"
        }
    }
}
