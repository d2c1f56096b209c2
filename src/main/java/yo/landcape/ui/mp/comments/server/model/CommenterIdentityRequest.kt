/*
 * Turns a commenter id and the commenter token into a JSON body, with commenterHex first and
 * commenterToken second.
 */
package yo.landcape.ui.mp.comments.server.model

import rs.core.json.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class CommenterIdentityRequest {
  var commenterToken: String = ""
  var commenterHex: String = ""

  fun toJson():JsonObject = JsonObject(LinkedHashMap<String, JsonElement>().apply {
    JsonUtil.setString(this, "commenterHex", commenterHex)
    JsonUtil.setString(this, "commenterToken", commenterToken)
  })
}
