/*
 * Turns a landscape's manifest JSON into this object and back. readJson takes the top-level
 * fields, the per-orientation areas, the surprise menu, the actions and the views; each view's own
 * manifest is read from that view's object, or from the whole JSON when there is no views array.
 * writeJson writes the same parts back, and copy() and parse() build on these two through text.
 */
package yo.lib.mp.model.landscape

import yo.lib.mp.model.landscape.ui.LandscapeAction
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.PixiSize
import rs.core.thread.SealableNode

/**
 * A landscape's description (its landscape.ywlj): name, type, cover, premium flag and its views.
 */
class LandscapeManifest : SealableNode(null) {
    var name: String? = null
    var type: String? = null
    var coverId: String? = null
    /**
     * Read from the "version" string and 0 when it is missing or not a number, e.g. "3" gives 3
     * and "3a" gives 0; 0 is left out on writing.
     */
    var version = 0
    /**
     * Only the exact string "true" under "premium" sets this.
     */
    var isPremium = false
    /**
     * Only the string "false" turns this off, and only that value is written back.
     */
    private var publishingAllowed = true
    /**
     * Begins with one view with a null id, so defaultView has a first element before any read;
     * readJson also leaves at least one view.
     */
    var views: MutableList<LandscapeViewInfo> = arrayListOf(LandscapeViewInfo(null))

    /**
     * The property check boxes and the surprises this landscape shows on its card and menu; none
     * when it offers none.
     */
    var propertiesUi: LandscapePropertiesUi? = null
    @JvmField
    var surpriseMenuUi: LandscapeSurpriseMenuUi? = null

    /**
     * The actions the landscape offers (its "actions" array); null when it offers none.
     */
    var actions: Array<LandscapeAction>? = null

    val requireActions: Array<LandscapeAction>
        get() = actions ?: throw IllegalStateException("actions missing, name=$name")
    /**
     * Keyed 1 for portrait and 2 for landscape, as ORIENTATION_KEYS maps them; an orientation
     * without a stored area has no entry.
     */
    private val orientationInfos = HashMap<Int, OrientationInfo>()

    /**
     * The part of the picture to show in the orientation (1 portrait, 2 landscape), when the
     * author set one.
     */
    fun getOrientationInfo(orientation: Int): OrientationInfo? = orientationInfos[orientation]

    fun setOrientationInfo(orientation: Int, info: OrientationInfo) {
        orientationInfos[orientation] = info
    }

    val defaultView: LandscapeViewInfo
        @JvmName("defaultViewProperty") get() = views.first()

    fun getDefaultView(): LandscapeViewInfo = defaultView

    fun isPublishingAllowed(): Boolean = publishingAllowed

    /**
     * The landscape's own entries of the surprises menu ("surpriseMenu"), null when it lists none.
     */
    fun getSurpriseMenuUi(): LandscapeSurpriseMenuUi? = surpriseMenuUi

    fun setPublishingAllowed(value: Boolean) {
        publishingAllowed = value
    }

    /**
     * A null json changes nothing. Otherwise each field read here is overwritten, so a key missing
     * from the JSON clears what an earlier read set; propertiesUi is not touched.
     */
    fun readJson(json: JsonObject?) {
        if (json == null) return
        name = JsonUtil.getString(json, "name")
        type = JsonUtil.getString(json, "type")
        coverId = JsonUtil.getString(json, "coverId")
        version = JsonUtil.getString(json, "version")?.toIntOrNull() ?: 0
        isPremium = JsonUtil.getString(json, "premium") == "true"
        publishingAllowed = JsonUtil.getString(json, "publishingAllowed") != "false"
        // Cleared first so that areas from an earlier read don't survive.
        orientationInfos.clear()
        val orientations = JsonUtil.getObject(json, "orientations")
        for ((key, orientation) in ORIENTATION_KEYS) {
            JsonUtil.getObject(orientations, key)?.let { orientationInfos[orientation] = OrientationInfo.fromJson(it) }
        }
        // A "surpriseMenu" or "actions" value that is not an array gives null.
        surpriseMenuUi = (JsonUtil.getElement(json, "surpriseMenu") as? JsonArray)?.let { LandscapeSurpriseMenuUi.fromJson(it) }
        actions = (JsonUtil.getElement(json, "actions") as? JsonArray)?.let { LandscapeAction.fromJson(it) }
        val array = JsonUtil.getElement(json, "views") as? JsonArray
        // With no views, or an empty array, the whole manifest JSON is read into a single view
        // with a null id.
        views = if (array == null || array.isEmpty()) {
            arrayListOf(LandscapeViewInfo(null).also { it.manifest.readJson(json) })
        } else {
            array.mapTo(ArrayList()) { e ->
                val o = e as? JsonObject
                // An element that is not an object gives a view with a null id whose manifest
                // keeps its defaults.
                LandscapeViewInfo(JsonUtil.getString(o, "id")).also { it.manifest.readJson(o) }
            }
        }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "name", name)
        JsonUtil.putString(map, "type", type)
        JsonUtil.putString(map, "coverId", coverId)
        if (version != 0) JsonUtil.putString(map, "version", version.toString())
        if (isPremium) JsonUtil.putString(map, "premium", "true")
        if (!publishingAllowed) JsonUtil.putString(map, "publishingAllowed", "false")
        if (orientationInfos.isNotEmpty()) {
            // Entries follow ORIENTATION_KEYS order, portrait before landscape, skipping
            // orientations with no area.
            map["orientations"] = JsonObject(ORIENTATION_KEYS.entries.mapNotNull { (key, orientation) ->
                orientationInfos[orientation]?.let { key to it.toJson() }
            }.toMap())
        }
        surpriseMenuUi?.let { map["surpriseMenu"] = it.toJson() }
        actions?.let { map["actions"] = LandscapeAction.toJson(it) }
        // The views array is always written, so a manifest read without one comes back from a
        // round trip with a one-element "views" array.
        map["views"] = JsonArray(views.map { view ->
            val o = LinkedHashMap<String, JsonElement>()
            JsonUtil.putString(o, "id", view.id)
            view.manifest.writeJson(o)
            JsonObject(o)
        })
    }

    fun serializeToString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonUtil.toJson(JsonObject(map))
    }

    /**
     * Copies by writing to text and reading it back, so only what writeJson writes is carried
     * over; propertiesUi stays null in the copy.
     */
    fun copy(): LandscapeManifest {
        val result = LandscapeManifest()
        result.readJson(JsonUtil.parse(serializeToString()) as JsonObject)
        return result
    }

    /**
     * The area the author chose in one orientation: the point the view centres at the bottom
     * (pivot) and the size of the area shown (undisclosedSize), in landscape units.
     */
    class OrientationInfo {
        var pivot = Point2()
        var undisclosedSize = PixiSize()

        fun toJson(): JsonObject {
            val map = LinkedHashMap<String, JsonElement>()
            JsonUtil.putFloat(map, "pivotX", pivot.x)
            JsonUtil.putFloat(map, "pivotY", pivot.y)
            JsonUtil.putFloat(map, "width", undisclosedSize.width)
            JsonUtil.putFloat(map, "height", undisclosedSize.height)
            return JsonObject(map)
        }

        companion object {
            fun fromJson(json: JsonObject): OrientationInfo = OrientationInfo().apply {
                // Missing keys give 0 for that coordinate or size.
                pivot = Point2(JsonUtil.getFloat(json, "pivotX", 0f), JsonUtil.getFloat(json, "pivotY", 0f))
                undisclosedSize = PixiSize(JsonUtil.getFloat(json, "width", 0f), JsonUtil.getFloat(json, "height", 0f))
            }
        }
    }

    companion object {
        private val ORIENTATION_KEYS = mapOf("portrait" to 1, "landscape" to 2)

        @JvmStatic
        fun parse(text: String): LandscapeManifest {
            val m = LandscapeManifest()
            // Text that is not a JSON object leaves the defaults: no name and one view with a null
            // id.
            m.readJson(JsonUtil.parse(text) as? JsonObject)
            return m
        }
    }
}
