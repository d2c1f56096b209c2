package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

/**
 * One action a landscape offers (the manifest's "actions" array): the id its button and the
 * landscape's track go by, whether it is paid (locked on a free licence until unlocked for 12
 * hours) and whether it is a development action (shown only in debug builds).
 */
class LandscapeAction(val id: String) {
    var isPaid = false
    var isDevelopment = false

    /**
     * The landscape info's key of the time the action was last unlocked.
     */
    val unlockedTimestampKey: String
        get() = "action_${id}_unlocked_timestamp"

    companion object {
        fun fromJson(array: JsonArray): Array<LandscapeAction> = array.mapNotNull { e ->
            val o = e as? JsonObject
            JsonUtil.getString(o, "id")?.let { id ->
                LandscapeAction(id).also {
                    it.isPaid = JsonUtil.getBoolean(o, "paid", false)
                    it.isDevelopment = JsonUtil.getBoolean(o, "development", false)
                }
            }
        }.toTypedArray()

        fun toJson(actions: Array<LandscapeAction>): JsonArray = JsonArray(actions.map { action ->
            val o = LinkedHashMap<String, JsonElement>()
            JsonUtil.putString(o, "id", action.id)
            if (action.isPaid) JsonUtil.setBoolean(o, "paid", true)
            if (action.isDevelopment) JsonUtil.setBoolean(o, "development", true)
            JsonObject(o)
        })
    }
}
