/*
 * Request for a reply that adds parentHex to the token, domain and path from AbstractRequest.
 */
package yo.landcape.ui.mp.comments.server.model

import rs.core.json.JsonUtil
import kotlinx.serialization.json.JsonObject

class ReplyRequest : AbstractRequest() {
  var parentHex: String = "root"

  override fun toJson(): JsonObject {
    // The JsonObject is read-only, so it is copied into a mutable map to append parentHex after
    // the inherited keys.
    val res = super.toJson().toMutableMap()
    JsonUtil.setString(res, "parentHex", parentHex)
    return JsonObject(res)
  }
}
