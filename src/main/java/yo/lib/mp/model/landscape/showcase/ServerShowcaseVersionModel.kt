/*
 * Holds only the version string from the server's showcase JSON; it is whatever JsonUtil.getString
 * returns for that key, possibly null.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.core.json.JsonUtil

class ServerShowcaseVersionModel {
    var versionTimestamp: String? = null

    companion object {
        fun fromJson(json: JsonElement): ServerShowcaseVersionModel {
            val versionTimestamp = JsonUtil.getString(json, "versionTimestamp")
            return ServerShowcaseVersionModel().apply {
                this.versionTimestamp = versionTimestamp
            }
        }
    }
}
