/*
 * Parses the radar gateway's capabilities reply into a map of ImageData by layer id, each with
 * optional frame times and zoom extent.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import rs.core.json.JsonUtil

/**
 * The zoom levels a layer's tiles exist at.
 */
class ExtentData(@JvmField val minZoom: Int, @JvmField val maxZoom: Int)

/**
 * Either part is null when the image's entry has no such object.
 */
class ImageData(@JvmField val times: TimesData?, @JvmField val extent: ExtentData?)

/**
 * The radar gateway's capabilities: each image layer's frames and zoom extent, by layer key.
 * Reply: {"images":[{"id":key, "times":{"available":[...], "current":n}, "extent":{"minZoom":a, "maxZoom":b}}]}.
 */
class CapabilitiesData(private val images: Map<String, ImageData>) {
    fun getImageData(key: String): ImageData? = images[key]

    companion object {
        @JvmStatic
        fun parseJson(json: JsonElement?): CapabilitiesData? {
            // The whole result is null when "images" is missing or not an array.
            val array = JsonUtil.getElement(json, "images") as? JsonArray ?: return null
            val images = LinkedHashMap<String, ImageData>()
            for (image in array) {
                // Entries without a string id are skipped; a repeated id keeps the later entry,
                // and the map keeps the reply's order.
                val id = JsonUtil.getString(image, "id") ?: continue
                val timesJson = JsonUtil.getElement(image, "times")
                // Non-primitive and null entries of available are dropped and numbers become their
                // text: ["a", 3, null, {}] gives ["a", "3"]; current falls back to 0.
                val times = if (timesJson == null) null else TimesData(
                    (JsonUtil.getElement(timesJson, "available") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
                    JsonUtil.getInt(timesJson, "current", 0)
                )
                val extentJson = JsonUtil.getElement(image, "extent")
                val extent = if (extentJson == null) null else ExtentData(
                    JsonUtil.getInt(extentJson, "minZoom", 0),
                    JsonUtil.getInt(extentJson, "maxZoom", 0)
                )
                images[id] = ImageData(times, extent)
            }
            return CapabilitiesData(images)
        }
    }
}
