package yo.host.migration

import rs.core.logMessage
import rs.core.task.Task2
import rs.lib.AppLog
import yo.core.location.LocationInfos
import yo.core.options.PrefsStore
import yo.host.HostApp

/**
 * For aeris weather stations, strips the "pws:" prefix from the station id and adds
 * the "PWS_" prefix where the id starts with neither "PWS_" nor "MID_".
 */
class AerisPrefixMigrationTask : Task2() {

    override fun doStart() {
        AppLog.logDebugMessage("FixAerisStationPrefixesTask.doStart()")
        val locationManager = HostApp.model.locationManager
        for (info in LocationInfos.all()) {
            val station = info.stationInfo
            // Locations without a station are skipped entirely, apply included.
            if (station == null) continue
            val providerId = info.serverInfo.currentProviderId
            logMessage("station, id=" + station.id + ", location=" + info.name + ", provider=" + providerId)
            if ("aeris" == providerId) {
                var id = station.id
                var changed = false
                // "pws:" is removed first, so "pws:ABC" becomes "ABC" and then "PWS_ABC".
                // "pws:MID_X" ends as "MID_X".
                if (id != null && id.startsWith("pws:")) {
                    logMessage("aeris \"pws:\" prefix stripped.")
                    id = id.substring(4)
                    changed = true
                }
                if (id != null && id.indexOf("PWS_") != 0 && id.indexOf("MID_") != 0) {
                    logMessage("aeris \"pws_\" prefix missing. Adding the prefix to StationInfo.id")
                    id = "PWS_$id"
                    changed = true
                }
                if (changed) {
                    logMessage("updating StationInfo.id with id=$id")
                    station.id = id
                    // Set again so that the info marks the station changed and apply persists it.
                    info.stationInfo = station
                }
            }
            info.apply()
        }
        locationManager.saveLocations()
        locationManager.apply()
        // The flag is set after saving, even when no station changed, so the migration is recorded
        // as done.
        PrefsStore.isFixAerisStationPrefixesMigrated = true
        done()
    }
}
