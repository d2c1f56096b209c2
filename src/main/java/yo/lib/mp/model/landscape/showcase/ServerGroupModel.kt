/*
 * Describes a group as the server sends it and builds one from JSON. Each element of its
 * landscapes array goes through ShowcaseLandscapeModel.fromJson.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.core.json.JsonUtil

class ServerGroupModel {
    var id: Long = 0
    var isPremium = false
    @JvmField
    var name = ""
    @JvmField
    var landscapes: List<ShowcaseLandscapeModel> = emptyList()

    companion object {
        fun fromJson(json: JsonElement): ServerGroupModel {
            // The default passed for id is -1, unlike the field's initial 0; isPremium defaults to
            // false and name to an empty string.
            val id = JsonUtil.getLong(json, "id", -1)
            val isPremium = JsonUtil.getBoolean(json, "isPremium", false)
            val name = JsonUtil.getStringOrDefault(json, "name", "")
            val landscapes = ArrayList<ShowcaseLandscapeModel>()
            val landscapesJson = JsonUtil.getArray(json, "landscapes")
            // When getArray yields null, landscapes stays an empty list.
            landscapesJson?.forEach {
                val landscapeModel = ShowcaseLandscapeModel.fromJson(it)
                landscapes.add(landscapeModel)
            }
            return ServerGroupModel().apply {
                this.id = id
                this.isPremium = isPremium
                this.name = name
                this.landscapes = landscapes
            }
        }
    }
}
