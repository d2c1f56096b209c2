/*
 * Parses a reply that may hold a single commenter.
 */
package yo.landcape.ui.mp.comments.server.model

import rs.core.json.JsonUtil
import kotlinx.serialization.json.JsonObject

class CommenterResponse {
  var commenter: Commenter? = null
  /**
   * Unlike the other response types here, success defaults to true, both on construction and when
   * its key is absent.
   */
  var success: Boolean = true

  companion object PARSER {
    fun parse(json: JsonObject) = CommenterResponse().apply {
      // commenter stays null when the key is absent.
      JsonUtil.getJsonElement(json, "commenter")?.let { commenter = Commenter.PARSER.parse(it) }
      success = JsonUtil.getBoolean(json, "success", true)
    }
  }
}
