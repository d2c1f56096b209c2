/*
 * Request body that names a target commenter by commenterHex, on top of the token and default
 * domain from BaseRequest.
 */
package yo.landcape.ui.mp.comments.server.model

import rs.core.json.JsonUtil
import kotlinx.serialization.json.JsonElement

class CommenterHexRequest : BaseRequest {
    private val commenterHex: String

    constructor(commenterToken: String?, commenterHex: String) : super(commenterToken) {
        this.commenterHex = commenterHex
    }

    override fun fillJson(json: MutableMap<String, JsonElement>) {
        // Calling super first puts commenterToken and domain ahead of commenterHex in the ordered
        // map.
        super.fillJson(json)
        JsonUtil.setString(json, "commenterHex", commenterHex)
    }
}
