/*
 * Parses a generic server reply with a success flag and an optional message; success falls back to
 * false when its key is absent, and message stays null.
 */
package yo.landcape.ui.mp.comments.server.model

import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

open class ApiResponse {
  var message: String? = null
  var success: Boolean = false

  companion object PARSER {
    fun parse(json: JsonObject) = ApiResponse().apply {
      message = JsonUtil.getString(json, "message")
      success = JsonUtil.getBoolean(json, "success", false)
    }
  }
}
