/*
 * Turns a comment id and the commenter token into a JSON body, with commentHex first and
 * commenterToken second.
 */
package yo.landcape.ui.mp.comments.server.model

import rs.core.json.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class CommentTokenRequest {
  var commentHex: String = ""
  var commenterToken: String = ""

  fun toJson(): JsonObject = JsonObject(LinkedHashMap<String, JsonElement>().apply {
    JsonUtil.setString(this, "commentHex", commentHex)
    JsonUtil.setString(this, "commenterToken", commenterToken)
  })
}
