/*
 * Pairs an optional comment string with a landscape item and converts the pair to and from JSON
 * text. On reading, fromJson expects the item under "landscapeViewItem" as a string holding its
 * own JSON, and parses that text a second time.
 */
package yo.landcape.ui.mp.organizer

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem

class LandscapeComment(val commentHex: String?, val landscapeViewItem: LandscapeItem) {

    fun toJson(): String {
        return JsonUtil.toJsonString(JsonObject(buildMap {
            JsonUtil.put(this, "commentHex", commentHex)
            JsonUtil.put(this, "landscapeViewItem", landscapeViewItem.toJson())
        }))
    }

    companion object {
        fun parse(jsonString: String): LandscapeComment = LandscapeComment.fromJson(JsonUtil.parse(jsonString))

        fun fromJson(json: JsonElement): LandscapeComment {
            val commentHex = JsonUtil.getString(json, "commentHex")
            // The nested item is read as text, not as an object, so the stored value must be a
            // JSON string.
            val landscapeViewItem = JsonUtil.getString(json, "landscapeViewItem").orEmpty()
            return LandscapeComment(commentHex, LandscapeItem.fromJson(JsonUtil.parse(landscapeViewItem)))
        }
    }
}
