/*
 * Holds per-group state kept only on the device and converts it to and from a JSON object with the
 * keys isNew, isNotified and timestamp. fromJson passes the defaults false, true and 0, which
 * match the field initializers. A round trip through toJson and fromJson therefore keeps all three
 * values.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.core.json.JsonUtil

class LocalGroupModel {
    @JvmField
    var isNew = false
    var timestamp: Long = 0
    @JvmField
    var isNotified = true
    fun toJson(): JsonElement {
        val map = LinkedHashMap<String, JsonElement>()
        map["isNew"] = JsonPrimitive(isNew)
        map["isNotified"] = JsonPrimitive(isNotified)
        map["timestamp"] = JsonPrimitive(timestamp)
        return JsonObject(map)
    }

    companion object {
        fun fromJson(json: JsonElement): LocalGroupModel {
            val isNew = JsonUtil.getBoolean(json, "isNew", false)
            val isNotified = JsonUtil.getBoolean(json, "isNotified", true)
            val timestamp = JsonUtil.getLong(json, "timestamp", 0)
            return LocalGroupModel().apply {
                this.isNew = isNew
                this.isNotified = isNotified
                this.timestamp = timestamp
            }
        }
    }
}
