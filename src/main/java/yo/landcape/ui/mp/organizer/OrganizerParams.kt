/*
 * Holds the organizer screen's mode flags and location ids, and resolves the location to show the
 * first time location is read. The id comes from resolvedLocationId when set, otherwise from the
 * location manager's selected id after resolveId. Both ids are written to the crash reporter
 * before the lookup that may throw.
 */
package yo.landcape.ui.mp.organizer

import rs.core.service.CrashReporter
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.lib.mp.model.YoModel

class OrganizerParams {

    var editable = false
    var sharedFlag = false

    /**
     * This is lazy, so the location is fixed by the ids present at first access; changing
     * resolvedLocationId afterwards does not change it.
     */
    val location: LocationInfo by lazy {
        resolveLocation()
    }
    var changedFlag: Boolean = false
    var selectedFlag: Boolean = false
    var activeFlag: Boolean = false
    var discoveryMode: Boolean = false

    var locationId: String? = null
    var pendingLocationId: String? = null
    var resolvedLocationId: String? = null
    var fallbackLocationId: String? = null

    var resolved: Boolean = false
    var selectedLandscape: LandscapeComment? = null

    private fun resolveLocation(): LocationInfo {
        CrashReporter.setString("this.resolvedLocationId", resolvedLocationId)
        val resolvedId = resolvedLocationId ?: run {
            val locationManager = YoModel.locationManager
            val selectedLocationId = locationManager.selectedId
            val resolvedLocationId = locationManager.resolveId(selectedLocationId)
            CrashReporter.setString("selectedLocationId", selectedLocationId)
            CrashReporter.setString("resolvedLocationId", resolvedLocationId)
            resolvedLocationId
        }

        // Throws if the id has no LocationInfo. A district is replaced by its city, whose
        // landscape it shows (LandscapeManager.findLandscapeId).
        val result = LocationInfos.find(resolvedId) ?: error("LocationInfo is null")
        return result.parent
    }

    /**
     * Only the resolved location id and selectedFlag count; all other flags and ids are ignored.
     * Reading location on both objects triggers their resolution, which can throw.
     */
    fun differsFrom(other: OrganizerParams): Boolean {
        return location.id != other.location.id || selectedFlag != other.selectedFlag
    }

    companion object {
    }
}
