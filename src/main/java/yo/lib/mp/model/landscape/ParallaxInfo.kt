package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import rs.lib.mp.math.Point2

/**
 * How a photo's parallax map moves: the depth in focus (0..1), the radius of the circle the layers
 * travel as a share of the picture (x, y), and the speed of that travel in revolutions a second.
 */
class ParallaxInfo {
    var focus = 0f
    var radiusFactor = Point2(1f, 1f)
    var speedRps = SPEED_RPS

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.putFloat(map, "focus", focus)
        JsonUtil.putFloat(map, "radiusX", radiusFactor.x)
        JsonUtil.putFloat(map, "radiusY", radiusFactor.y)
        JsonUtil.putFloat(map, "speedRps", speedRps)
        return JsonObject(map)
    }

    companion object {
        /**
         * The speed when the manifest gives none.
         */
        const val SPEED_RPS = 0.05f

        fun fromJson(json: JsonObject): ParallaxInfo = ParallaxInfo().apply {
            focus = JsonUtil.getFloat(json, "focus", 0f)
            radiusFactor = Point2(JsonUtil.getFloat(json, "radiusX", 1f), JsonUtil.getFloat(json, "radiusY", 1f))
            speedRps = JsonUtil.getFloat(json, "speedRps", SPEED_RPS)
        }
    }
}
