/*
 * Parses a reply with a success flag and a message; unlike ApiResponse, a missing message becomes
 * an empty string rather than null.
 */
package yo.landcape.ui.mp.comments.server.model

import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

class MessageResponse {
  var success: Boolean = false
  var message: String = ""

  companion object PARSER {
    fun parse(json: JsonObject) = MessageResponse().apply {
      success = JsonUtil.getBoolean(json, "success", false)
      message = JsonUtil.getString(json, "message").orEmpty()
    }
  }
}
