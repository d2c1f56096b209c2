/*
 * Parses a reply that may carry a commenter token along with a success flag.
 */
package yo.landcape.ui.mp.comments.server.model

import rs.core.json.JsonUtil
import kotlinx.serialization.json.JsonObject

class TokenResponse2 {
  var commenterToken: String? = null
  var success: Boolean = false

  companion object PARSER {
    fun parse(json: JsonObject) = TokenResponse2().apply {
      // Stays null when the key is absent, so the token needs a null check even when success is
      // true.
      commenterToken = JsonUtil.getString(json, "commenterToken")
      success = JsonUtil.getBoolean(json, "success", false)
    }
  }
}
