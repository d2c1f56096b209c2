package yo.core.location

import kotlinx.serialization.json.JsonArray
import rs.core.json.JsonRequestTask
import rs.core.json.JsonUtil
import rs.core.task.TaskEvent

/**
 * Asks the location server for places matching what the user typed. The reply is a JSON array of
 * places (geoname_id, name, value: the name with its region and country, feature_code).
 */
class SuggestionsLoadTask(query: String) : JsonRequestTask(PlaceSearch.searchPlaces(query)) {
    class Suggestion(val locationId: String, val name: String?, val kind: String?)

    /**
     * Null until the reply is read.
     */
    var suggestions: List<Suggestion>? = null
        private set

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        suggestions = (json as? JsonArray).orEmpty().mapNotNull {
            val id = JsonUtil.getString(it, "geoname_id") ?: return@mapNotNull null
            Suggestion(GeoIds.normalize(id), JsonUtil.getString(it, "value") ?: JsonUtil.getString(it, "name"), JsonUtil.getString(it, "feature_code"))
        }
    }
}
