/*
 * Wraps a single comment id into a one-key JSON body under commentHex.
 */
package yo.landcape.ui.mp.comments.server.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CommentHexRequest {
  var commentHex: String = ""

  fun toJson() = JsonObject(
    mapOf("commentHex" to JsonPrimitive(commentHex))
  )
}
