/*
 * Moves favorite and recent location JSON from the old settings object into the database's JSON
 * map under the key "location". doNeed runs the task when either entry exists.
 */
package yo.host.migration

import database.DatabaseProvider
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.App
import rs.core.json.JsonUtil
import rs.core.service.CrashReporter
import rs.core.task.CoroutineTask

/**
 * Migrates location-and-related-stuff JSON to DB
 */
class LocationsJsonMigrationTask(private val json: JsonObject?): CoroutineTask(App.taskScope()) {

    private fun logTransactionError() {
        CrashReporter.recordException(java.lang.IllegalStateException("jsonMap transaction error, LocationManager properties were not saved."))
    }

    private fun onTransactionSuccess() {}

    override fun doNeed(): Boolean {
        val favoriteLocations = JsonUtil.getElement(json, "favoriteLocations")
        val recentLocations = JsonUtil.getElement(json, "recentLocations")

        return favoriteLocations != null || recentLocations != null
    }

    override fun doRun() {
        // Favorite entries are flattened into top-level keys, while recent ones nest under
        // "recentLocations". For example, favorites {"a":1} and recents {"b":2} are stored as
        // {"a":1,"recentLocations":{"b":2}}.
        val jsonMap = mutableMapOf<String, JsonElement>()

        // migrate favorite locations
        JsonUtil.getElement(json, "favoriteLocations")?.let { element ->
            JsonUtil.parseMap(JsonUtil.toJsonString(element))?.forEach { jsonMap[it.key] = it.value }
        }

        JsonUtil.getElement(json, "recentLocations")?.let { element ->
            JsonUtil.putElement(jsonMap, "recentLocations", JsonUtil.parseMap(JsonUtil.toJsonString(element))?.let { JsonObject(it) })
        }

        val locationsJson = JsonUtil.toJsonString(JsonObject(jsonMap))

        with(DatabaseProvider.database.jsonMapQueries) {
            transaction {
                // Only a rollback is recorded, as a crash report. A commit runs the empty
                // onTransactionSuccess.
                afterCommit { onTransactionSuccess() }
                afterRollback { logTransactionError() }

                replace("location", locationsJson)
            }
        }
    }
}
