/*
 * Wraps only the commenter token into a one-key JSON body.
 */
package yo.landcape.ui.mp.comments.server.model

import rs.core.json.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class CommenterTokenRequest {
  var commenterToken: String = ""

  fun toJson() = JsonObject(LinkedHashMap<String, JsonElement>().apply {
    JsonUtil.setString(this, "commenterToken", commenterToken)
  })
}
