/*
 * The zoom and pan are copied by value between instances and stored as the flat JSON keys scale,
 * panX and panY.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import rs.lib.mp.math.Point2

/**
 * How a landscape sits in its view: a zoom (scale around the bottom centre) and a pan in pixels.
 */
class LandscapeTransform() {
    var scale = 1f
    var pan = Point2()

    constructor(other: LandscapeTransform) : this() {
        assign(other)
    }

    fun assign(other: LandscapeTransform) {
        scale = other.scale
        // The point is copied, so later changes to the other transform's pan do not move this one.
        pan = other.pan.copy()
    }

    fun readJson(json: JsonObject?) {
        // Missing keys fall back to the identity transform: scale 1 and pan (0, 0).
        scale = JsonUtil.getFloat(json, "scale", 1f)
        pan = Point2(JsonUtil.getFloat(json, "panX", 0f), JsonUtil.getFloat(json, "panY", 0f))
    }

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.putFloat(map, "scale", scale)
        JsonUtil.putFloat(map, "panX", pan.x)
        JsonUtil.putFloat(map, "panY", pan.y)
        return JsonObject(map)
    }

    override fun toString(): String = "scale=$scale, pan=$pan"
}
