/*
 * Parses a reply that gives a comment's state together with its rendered html and id; absent
 * strings become empty and an absent success becomes false.
 */
package yo.landcape.ui.mp.comments.server.model

import rs.core.json.JsonUtil
import kotlinx.serialization.json.JsonObject

class CommentStateResponse {
  /**
   * Kept as the raw string from the server; this class does not check it against any set of
   * values.
   */
  var state: String = ""
  var success: Boolean = false
  var html: String = ""
  var commentHex: String = ""

  companion object PARSER {
    fun parse(json: JsonObject) = CommentStateResponse().apply {
      state = JsonUtil.getString(json, "state").orEmpty()
      success = JsonUtil.getBoolean(json, "success", false)
      html = JsonUtil.getString(json, "html").orEmpty()
      commentHex = JsonUtil.getString(json, "commentHex").orEmpty();
    }
  }
}
