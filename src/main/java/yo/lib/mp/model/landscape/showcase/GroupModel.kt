/*
 * Pairs a server-side group description with state stored on the device; read fills both from one
 * database row, parsing its local JSON, and must run on the main thread.
 */
package yo.lib.mp.model.landscape.showcase

import rs.core.json.JsonUtil
import rs.core.util.ThreadChecker
import yo.sqldelight.LandscapeGroup

class GroupModel {
    var groupId: Long = 0
    /**
     * Stays uninitialized until read is called, so reading it earlier throws.
     */
    lateinit var serverModel: ServerGroupModel
    var localModel: LocalGroupModel = LocalGroupModel()

    fun read(serverModel: ServerGroupModel, entity: LandscapeGroup) {
        ThreadChecker.assertMainThread()
        val json = JsonUtil.parse(entity.local_json)
        this.localModel = LocalGroupModel.fromJson(json)
        this.groupId = entity.group_id
        this.serverModel = serverModel
    }
}
