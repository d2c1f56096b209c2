/*
 * Carries the data for posting a new comment and turns it into JSON, with keys in insertion order
 * from markdown through lang.
 */
package yo.landcape.ui.mp.comments.server.model

import rs.core.json.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class CommentPostRequest {
  var markdown: String = ""
  /**
   * Defaults to "root", so a post whose parent is never set goes in at the top level.
   */
  var parentHex: String = "root"
  var commenterToken: String = ""
  /**
   * A fixed value that cannot be set, so every post sends the same domain.
   */
  val domain = "comments.example"
  var path: String = ""

  // can be null
  var lang: String? = null

  fun toJson(): JsonObject = JsonObject(LinkedHashMap<String, JsonElement>()
    .apply {
      JsonUtil.setString(this, "markdown", markdown)
      JsonUtil.setString(this, "parentHex", parentHex)
      JsonUtil.setString(this, "commenterToken", commenterToken)
      JsonUtil.setString(this, "domain", domain)
      JsonUtil.setString(this, "path", path)
      JsonUtil.setString(this, "lang", lang)
    })
}
