/*
 * Combines a comment id, a commenter id and a commenter token into one JSON body.
 */
package yo.landcape.ui.mp.comments.server.model

import rs.core.json.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class CommentRequest {
  var commenterToken: String = ""
  var commenterHex: String = ""
  var commentHex: String = ""


  fun toJson(): JsonObject = JsonObject(LinkedHashMap<String, JsonElement>().apply {
    JsonUtil.setString(this, "commentHex", commentHex)
    JsonUtil.setString(this, "commenterHex", commenterHex)
    JsonUtil.setString(this, "commenterToken", commenterToken)
    // Setting commentHex a second time replaces its value in the LinkedHashMap but keeps the key
    // at its first position.
    JsonUtil.setString(this, "commentHex", commentHex)
  })

}
