package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import rs.core.thread.SealableNode

/**
 * One view of a landscape (its photo or scene as seen in one orientation): horizon level, photo
 * credits, sky wish and rotation.
 */
class LandscapeViewManifest : SealableNode(null) {
    var horizonLevel = Float.NaN

    /**
     * The level (in the view's own units, as horizonLevel) above which the screen's hud would
     * cover what matters in the landscape; -1: none.
     */
    var hudConflictLevel = -1
    var rotation = 0f
    var wantSky = true
    var wasSkyAutoMasked = false
    var isOutlineBlurRequired = false

    /**
     * How much the sky mask's edge is blurred (0..1; NaN or 0: not blurred), and the scale the
     * mask is shrunk to for blurring.
     */
    var maskBlurRadius = Float.NaN
    var maskBlurScale = Float.NaN
    var photoUrl: String? = null
    var photoAuthor: String? = null
    var photoSource: String? = null
    var description: String? = null

    /**
     * Set when the photo comes with a depth map (depth_map.jpg).
     */
    var depthInfo: DepthInfo? = null

    /**
     * Set when the photo comes with a parallax map (parallax_map.jpg).
     */
    var parallaxInfo: ParallaxInfo? = null

    /**
     * Set when the photo shows water to animate (water_mask.png).
     */
    var water: WaterConfig? = null

    fun isHorizonLevelSet(): Boolean = !horizonLevel.isNaN()

    fun readJson(json: JsonObject?) {
        if (json == null) return
        horizonLevel = JsonUtil.getFloat(json, "horizonLevel")
        hudConflictLevel = JsonUtil.getInt(json, "hudConflictLevel", -1)
        rotation = JsonUtil.getFloat(json, "rotation").let { if (it.isNaN()) 0f else it }
        wantSky = JsonUtil.getString(json, "wantSky") != "false"
        wasSkyAutoMasked = JsonUtil.getString(json, "wasSkyAutoMasked") == "true"
        isOutlineBlurRequired = JsonUtil.getString(json, "outlineBlurRequired") == "true"
        maskBlurRadius = JsonUtil.getFloat(json, "maskBlurRadius")
        maskBlurScale = JsonUtil.getFloat(json, "maskBlurScale")
        val photo = JsonUtil.getObject(json, "photo")
        photoUrl = JsonUtil.getString(photo, "url")
        photoAuthor = JsonUtil.getString(photo, "author")
        photoSource = JsonUtil.getString(photo, "source")
        description = JsonUtil.getString(json, "description")
        depthInfo = JsonUtil.getObject(json, "depth")?.let { DepthInfo.fromJson(it) }
        parallaxInfo = JsonUtil.getObject(json, "parallax")?.let { ParallaxInfo.fromJson(it) }
        water = JsonUtil.getObject(json, "water")?.let { WaterConfig().apply { readJson(it) } }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        if (!horizonLevel.isNaN()) JsonUtil.putString(map, "horizonLevel", horizonLevel.toString())
        if (rotation != 0f) JsonUtil.putString(map, "rotation", rotation.toString())
        if (hudConflictLevel != -1) JsonUtil.putInt(map, "hudConflictLevel", hudConflictLevel)
        if (!wantSky) JsonUtil.putString(map, "wantSky", "false")
        if (wasSkyAutoMasked) JsonUtil.putString(map, "wasSkyAutoMasked", "true")
        if (isOutlineBlurRequired) JsonUtil.putString(map, "outlineBlurRequired", "true")
        if (!maskBlurRadius.isNaN()) JsonUtil.putString(map, "maskBlurRadius", maskBlurRadius.toString())
        if (!maskBlurScale.isNaN()) JsonUtil.putString(map, "maskBlurScale", maskBlurScale.toString())
        val photo = LinkedHashMap<String, JsonElement>()
        JsonUtil.putString(photo, "url", photoUrl)
        JsonUtil.putString(photo, "author", photoAuthor)
        JsonUtil.putString(photo, "source", photoSource)
        if (photo.isNotEmpty()) map["photo"] = JsonObject(photo)
        JsonUtil.putString(map, "description", description)
        depthInfo?.let { map["depth"] = it.toJson() }
        parallaxInfo?.let { map["parallax"] = it.toJson() }
        water?.let { map["water"] = it.toJson() }
    }
}
