/*
 * Parses a reply with a success flag and a message; a missing message becomes an empty string and
 * a missing success becomes false.
 */
package yo.landcape.ui.mp.comments.server.model

import rs.core.json.JsonUtil
import kotlinx.serialization.json.JsonObject

class SimpleResponse {
  var success: Boolean = false
  var message: String = ""

  companion object PARSER {
    fun parse(json: JsonObject) = SimpleResponse().apply {
      success = JsonUtil.getBoolean(json, "success", false)
      message = JsonUtil.getString(json, "message").orEmpty()
    }
  }
}
