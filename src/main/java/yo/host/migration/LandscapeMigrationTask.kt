/*
 * Copies the "random" entry of the old locationManager JSON into the database's JSON map under the
 * key "landscape". doNeed runs the task only when json is present and has a locationManager entry.
 * The write replaces any existing value inside one transaction.
 */
package yo.host.migration

import database.DatabaseProvider
import kotlinx.serialization.json.JsonObject
import rs.core.App
import rs.core.json.JsonUtil
import rs.core.task.CoroutineTask

class LandscapeMigrationTask(private val json: JsonObject?): CoroutineTask(App.taskScope()) {

    private fun migrateLandscape() {
        val landscapeJsonString = JsonUtil.toJsonString(JsonUtil.getElement(JsonUtil.getElement(json, "locationManager"), "random"))

        with(DatabaseProvider.database) {
            transaction {
                jsonMapQueries.replace("landscape", landscapeJsonString)
            }
        }
    }

override fun doNeed(): Boolean {
    if (json == null) return false

    return JsonUtil.getElement(json, "locationManager") != null
}

override fun doRun() {
    migrateLandscape()
}
}
