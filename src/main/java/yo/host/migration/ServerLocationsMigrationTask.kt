/*
 * Moves each entry of the old JSON's locations.location array into the location table, keyed by
 * its normalized server id. doNeed runs the task only when that array exists, and migrateLocations
 * returns without writing when it does not.
 */
package yo.host.migration

import database.DatabaseProvider
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.json.JsonUtil
import rs.core.task.CoroutineTask
import yo.core.location.GeoIds
import yo.core.location.LocationRepository
import yo.sqldelight.LocationQueries
import rs.core.App

/**
 * Migrates JSON locations from `locations/location` to the database
 */
class ServerLocationsMigrationTask(private val json: JsonObject?): CoroutineTask(App.taskScope()) {

    private fun migrateLocations() {
        val locations = JsonUtil.getObject(json, "locations")?.let { locationsObj ->
            JsonUtil.getArray(locationsObj, "location")
        } ?: return

        val decodedLocations = mutableListOf<LocationRepository.LocationInfoParcel>()

        // Entries whose server id fails normalization are skipped. element.jsonObject throws
        // IllegalArgumentException when an entry is not a JSON object, which ends the run before
        // anything is saved.
        for (element in locations) {
            val location = element.jsonObject
            val server = JsonUtil.getObject(location, "server")
            val id = GeoIds.normalizeIdOrNull(JsonUtil.getString(server, "id")) ?: continue
            val locationString = JsonUtil.toJsonString(location)

            decodedLocations += LocationRepository.LocationInfoParcel(id, locationString)
        }

        val locationQueries = DatabaseProvider.database.locationQueries
        // All parsed rows are saved in a single transaction, after the whole array has been read.
        locationQueries.transaction {
            locationQueries.insertLocations(decodedLocations)
        }
    }

    private fun LocationQueries.insertLocations(list: MutableList<LocationRepository.LocationInfoParcel>) {
        list.forEach {
            saveLocation(it.id, it.json)
        }
    }

    override fun doNeed(): Boolean {
        if (json == null) return false

        val locationsObj = JsonUtil.getObject(json, "locations") ?: return false
        val locationArray = JsonUtil.getArray(locationsObj, "location") ?: return false

        return true
    }

    override fun doRun() {
        migrateLocations()
    }
}
