package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

/**
 * The distances that a photo's depth map spans, in metres: its nearest and farthest grey level,
 * where the horizon is, and the depth (0..1) at which the horizon haze starts.
 */
class DepthInfo {
    var nearMeters = 0f
    var farMeters = 0f
    var horizonMeters = 0f
    var horizonStartDepth = 0f

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.putFloat(map, "nearMeters", nearMeters)
        JsonUtil.putFloat(map, "farMeters", farMeters)
        JsonUtil.putFloat(map, "horizonMeters", horizonMeters)
        JsonUtil.putFloat(map, "horizonStartDepth", horizonStartDepth)
        return JsonObject(map)
    }

    companion object {
        fun fromJson(json: JsonObject): DepthInfo = DepthInfo().apply {
            nearMeters = JsonUtil.getFloat(json, "nearMeters", 0f)
            farMeters = JsonUtil.getFloat(json, "farMeters", 0f)
            horizonMeters = JsonUtil.getFloat(json, "horizonMeters", 0f)
            horizonStartDepth = JsonUtil.getFloat(json, "horizonStartDepth", 0f)
        }
    }
}
