package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import rs.core.thread.SealableNode

/**
 * A landscape's description (its landscape.ywlj): name, type, cover, premium flag and its views.
 */
class LandscapeManifest : SealableNode(null) {
    var name: String? = null
    var type: String? = null
    var coverId: String? = null
    var version = 0
    var isPremium = false
    private var publishingAllowed = true
    var views: MutableList<LandscapeViewInfo> = arrayListOf(LandscapeViewInfo(null))

    val defaultView: LandscapeViewInfo
        @JvmName("defaultViewProperty") get() = views.first()

    fun getDefaultView(): LandscapeViewInfo = defaultView

    fun isPublishingAllowed(): Boolean = publishingAllowed

    fun setPublishingAllowed(value: Boolean) {
        publishingAllowed = value
    }

    fun readJson(json: JsonObject?) {
        if (json == null) return
        name = JsonUtil.getString(json, "name")
        type = JsonUtil.getString(json, "type")
        coverId = JsonUtil.getString(json, "coverId")
        version = JsonUtil.getString(json, "version")?.toIntOrNull() ?: 0
        isPremium = JsonUtil.getString(json, "premium") == "true"
        publishingAllowed = JsonUtil.getString(json, "publishingAllowed") != "false"
        val array = JsonUtil.getElement(json, "views") as? JsonArray
        views = if (array == null || array.isEmpty()) {
            arrayListOf(LandscapeViewInfo(null).also { it.manifest.readJson(json) })
        } else {
            array.mapTo(ArrayList()) { e ->
                val o = e as? JsonObject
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

    fun copy(): LandscapeManifest {
        val result = LandscapeManifest()
        result.readJson(JsonUtil.parse(serializeToString()) as JsonObject)
        return result
    }

    companion object {
        @JvmStatic
        fun parse(text: String): LandscapeManifest {
            val m = LandscapeManifest()
            m.readJson(JsonUtil.parse(text) as? JsonObject)
            return m
        }
    }
}
