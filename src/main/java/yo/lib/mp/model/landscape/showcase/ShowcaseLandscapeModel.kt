/*
 * Describes one landscape inside a server group and builds it from JSON. The defaults passed are 0
 * for numbers, false for isWithWater and an empty array for views. views is filled from the text
 * of each element of the views array so that hasView can test membership.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive
import rs.core.json.JsonUtil

class ShowcaseLandscapeModel {
    @JvmField
    var id = 0

    var name: String? = null

    var version = 0

    /**
     * Null when the JSON has no isPremium key, so callers can tell a missing flag from an explicit
     * false.
     */
    var isPremium: Boolean? = null
    var isWithWater = false

    var downloads: Long = 0
    var views: Array<String> = emptyArray()

    fun hasView(viewId: String): Boolean {
        // A linear scan of the array comparing with equals, so an empty views array always gives
        // false.
        return viewId in views
    }

    companion object {
        fun fromJson(json: JsonElement): ShowcaseLandscapeModel {
            val id = JsonUtil.getInt(json, "id", 0)
            val name = JsonUtil.getString(json, "name")
            val version = JsonUtil.getInt(json, "version", 0)
            val isPremium: Boolean? = if (JsonUtil.hasKey(json, "isPremium")) JsonUtil.getBoolean(json, "isPremium", false) else null
            val downloads = JsonUtil.getLong(json, "downloads", 0)
            val viewList = ArrayList<String>()
            val views = JsonUtil.getArray(json, "views")
            views?.forEach {
                // Each element must be a JSON primitive, or jsonPrimitive throws. content gives
                // its text without quotes, so a number 7 becomes "7".
                viewList.add(it.jsonPrimitive.content)
            }
            return ShowcaseLandscapeModel().apply {
                this.id = id
                this.name = name
                this.version = version
                this.isPremium = isPremium
                isWithWater = JsonUtil.getBoolean(json, "isWithWater", false)
                this.downloads = downloads
                this.views = viewList.toTypedArray()
            }
        }
    }
}
