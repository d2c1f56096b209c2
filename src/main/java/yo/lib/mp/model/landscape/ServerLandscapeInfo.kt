package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

/**
 * What the landscape server tells about a landscape (/api/landscape_info): whether it is premium
 * and how many likes it has.
 */
class ServerLandscapeInfo {
    var isPremium = false
    var likesCount = 0

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.putString(map, "is_premium", if (isPremium) "1" else "0")
        JsonUtil.putString(map, "likes", likesCount.toString())
        return JsonObject(map)
    }

    companion object {
        @JvmStatic
        fun fromServerJson(json: JsonObject?): ServerLandscapeInfo {
            val info = ServerLandscapeInfo()
            val premium = JsonUtil.getString(json, "is_premium")
            info.isPremium = premium == "1" || premium == "true"
            info.likesCount = JsonUtil.getString(json, "likes")?.toIntOrNull() ?: 0
            return info
        }
    }
}
