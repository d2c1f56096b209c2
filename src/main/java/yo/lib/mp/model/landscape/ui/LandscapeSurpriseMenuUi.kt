package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

/**
 * The surprises a landscape offers in its menu, in order (the manifest's "surpriseMenu" array).
 */
class LandscapeSurpriseMenuUi {
    @JvmField
    val children = ArrayList<LandscapeSurpriseMenuItem>()

    fun getChildren(): List<LandscapeSurpriseMenuItem> = children

    fun toJson(): JsonArray = JsonArray(children.map { item ->
        val o = LinkedHashMap<String, JsonElement>()
        JsonUtil.putString(o, "id", item.id)
        JsonUtil.putString(o, "label", item.label)
        JsonUtil.putString(o, "emoji", item.emoji)
        JsonObject(o)
    })

    companion object {
        fun fromJson(array: JsonArray): LandscapeSurpriseMenuUi = LandscapeSurpriseMenuUi().also { ui ->
            for (e in array) {
                val o = e as? JsonObject
                val id = JsonUtil.getString(o, "id") ?: continue
                ui.children.add(LandscapeSurpriseMenuItem(id).also {
                    it.label = JsonUtil.getString(o, "label") ?: id
                    it.emoji = JsonUtil.getString(o, "emoji")
                })
            }
        }
    }
}

/**
 * One surprise: the id it is started by, its label (translated when shown) and its emoji.
 */
class LandscapeSurpriseMenuItem(@JvmField val id: String) {
    @JvmField
    var label: String = ""
    @JvmField
    var emoji: String? = null

    fun getId(): String = id

    fun getLabel(): String = label

    fun getEmoji(): String? = emoji
}
