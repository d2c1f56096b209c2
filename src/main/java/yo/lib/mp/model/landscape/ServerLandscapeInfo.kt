package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

/**
 * What the landscape server tells about a landscape (/api/landscape_info): whether it is premium
 * and how many likes and downloads it has, under the keys the server and the showcase use.
 */
class ServerLandscapeInfo {
    var isPremium = false
    var likesCount = 0
    var downloadsCount = 0

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.putBoolean(map, "isPremium", isPremium, false)
        JsonUtil.putInt(map, "likesCount", likesCount)
        JsonUtil.putInt(map, "downloadsCount", downloadsCount)
        return JsonObject(map)
    }

    companion object {
        @JvmStatic
        fun fromServerJson(json: JsonObject?): ServerLandscapeInfo {
            val info = ServerLandscapeInfo()
            info.isPremium = JsonUtil.getBoolean(json, "isPremium")
            info.likesCount = JsonUtil.getInt(json, "likesCount")
            info.downloadsCount = JsonUtil.getInt(json, "downloadsCount")
            return info
        }
    }
}
