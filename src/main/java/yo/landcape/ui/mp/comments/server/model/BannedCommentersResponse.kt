/*
 * Parses a reply that lists banned commenters, turning each entry of the bannedCommenters array
 * into a Commenter through Commenter.PARSER.
 */
package yo.landcape.ui.mp.comments.server.model

import rs.core.json.JsonUtil
import kotlinx.serialization.json.JsonObject

class BannedCommentersResponse : ApiResponse() {
  var bannedCommenters = emptyList<Commenter>()

  companion object PARSER2 {
    fun parse(json: JsonObject) = BannedCommentersResponse().apply {
      success = JsonUtil.getBoolean(json, "success", false)
      // When the array is missing, the result is an empty list, so callers never get null here.
      bannedCommenters = JsonUtil.getArray(json, "bannedCommenters")
        ?.map(Commenter.PARSER::parse)
        ?.toList()
        ?: emptyList()
    }
  }
}
