package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.core.json.JsonUtil
import rs.core.time.TimeUtil
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.ServerLandscapeInfo
import yo.sqldelight.LandscapeGroup
import yo.sqldelight.LandscapeShowcase

/**
 * The landscape showcase: the server's groups, each with what the app keeps about it (new,
 * notified), and when the server's version was last checked.
 */
class ShowcaseModel {
    var id: Long = 1
    var timestamp: Long = 0
    var groupCount: Long = 0
    var versionCheckTimestamp: Long = 0
    var serverJsonString: String? = null
    var serverModel: ServerShowcaseModel? = null
    val groups = ArrayList<GroupModel>()

    val isLoaded: Boolean
        get() = serverModel != null

    /**
     * From the stored rows; a group row whose group the server no longer lists is dropped.
     */
    fun read(entity: LandscapeShowcase, groupEntities: List<LandscapeGroup>) {
        val server = ServerShowcaseModel.fromJson(JsonUtil.parse(checkNotNull(entity.server_json)))
        val serverGroups = server.groupMap()
        id = entity.id
        timestamp = TimeUtil.parseTimestamp(entity.timestamp)
        groupCount = entity.group_count
        versionCheckTimestamp = entity.version_check_timestamp
        serverJsonString = entity.server_json
        serverModel = server
        putLandscapeInfos(server)
        groups.clear()
        for (groupEntity in groupEntities) {
            val serverGroup = serverGroups[groupEntity.group_id] ?: continue
            groups.add(GroupModel().also { it.read(serverGroup, groupEntity) })
        }
    }

    /**
     * The showcase's landscapes are known to the app (the organizer lists only those it has info
     * of), with what the showcase tells of them: premium (else the group's) and downloads.
     */
    private fun putLandscapeInfos(server: ServerShowcaseModel) {
        for (group in server.groups) for (landscape in group.landscapes) {
            val id = LandscapeServer.resolvePhotoLandscapeId(landscape.id.toString())
            val info = LandscapeInfoCollection.getOrNull(id) ?: LandscapeInfo(id).also { LandscapeInfoCollection.put(it) }
            val serverInfo = info.serverInfo ?: ServerLandscapeInfo().also { info.serverInfo = it }
            serverInfo.isPremium = landscape.isPremium ?: group.isPremium
            serverInfo.downloadsCount = landscape.downloads.toInt()
        }
    }

    /**
     * Takes the server's showcase. Groups seen before keep their local state; the others are
     * marked new when markNew is set.
     */
    fun readServerJson(json: JsonElement, markNew: Boolean, now: Long) {
        val server = ServerShowcaseModel.fromJson(json)
        val old = groups.associateBy { it.groupId }
        groups.clear()
        for (serverGroup in server.groups) {
            val group = GroupModel()
            group.groupId = serverGroup.id
            group.serverModel = serverGroup
            val local = old[serverGroup.id]?.localModel
            if (local != null) {
                group.localModel = local
            } else if (markNew) {
                group.localModel.isNew = true
                group.localModel.isNotified = false
                group.localModel.timestamp = now
            }
            groups.add(group)
        }
        serverModel = server
        putLandscapeInfos(server)
        serverJsonString = JsonUtil.stringify(json)
        groupCount = server.totalGroupCount.toLong()
        timestamp = now
        versionCheckTimestamp = now
    }
}
