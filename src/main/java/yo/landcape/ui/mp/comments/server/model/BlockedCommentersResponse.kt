/*
 * Parses a reply that lists blocked commenters, turning each entry of the blockedCommenters array
 * into a Commenter through Commenter.PARSER.
 */
package yo.landcape.ui.mp.comments.server.model

import rs.core.json.JsonUtil
import kotlinx.serialization.json.JsonObject

class BlockedCommentersResponse : ApiResponse() {
  var blockedCommenters = emptyList<Commenter>()

  companion object PARSER3 {
    fun parse(json: JsonObject) = BlockedCommentersResponse().apply {
      success = JsonUtil.getBoolean(json, "success", false)
      // When the array is missing, the result is an empty list, so callers never get null here.
      blockedCommenters = JsonUtil.getArray(json, "blockedCommenters")
        ?.map(Commenter.PARSER::parse)
        ?.toList()
        ?: emptyList()
    }
  }
}
