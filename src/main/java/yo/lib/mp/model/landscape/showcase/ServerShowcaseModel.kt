/*
 * Holds the server's showcase: a version string, a total group count and the group list. It is
 * parsed from JSON, with each element of groups going through ServerGroupModel.fromJson, and
 * groupMap indexes that list by id.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.core.json.JsonUtil

class ServerShowcaseModel {
    var versionTimestamp: String? = null
    /**
     * Instances not built by fromJson leave this uninitialized, so reading groups or calling
     * groupMap on them throws.
     */
    lateinit var groups: List<ServerGroupModel>
    var totalGroupCount = 0

    companion object {
        fun fromJson(json: JsonElement): ServerShowcaseModel {
            val versionTimestamp = JsonUtil.getString(json, "versionTimestamp")
            val totalGroupCount = JsonUtil.getInt(json, "totalGroupCount", 0)
            val groups = ArrayList<ServerGroupModel>()
            val groupsJson = JsonUtil.getArray(json, "groups")
            groupsJson?.forEach {
                val groupModel = ServerGroupModel.fromJson(it)
                groups.add(groupModel)
            }
            return ServerShowcaseModel().apply {
                this.versionTimestamp = versionTimestamp
                this.totalGroupCount = totalGroupCount
                this.groups = groups
            }
        }
    }

    /**
     * Map [groups] by [ServerGroupModel.id].
     */
    fun groupMap(): Map<Long, ServerGroupModel> {
        val map: MutableMap<Long, ServerGroupModel> = HashMap()
        val n = groups.size
        for (i in 0 until n) {
            val serverGroup = groups[i]
            // Groups that share an id collapse into one entry, and the later one wins. For
            // example, ids [3, 5, 3] give a map of size 2 whose key 3 holds the third group.
            map[serverGroup.id] = serverGroup
        }
        return map
    }
}
