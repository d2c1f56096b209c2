/*
 * Base for request bodies that carry a commenter token, a domain and a path; subclasses such as
 * ReplyRequest add their own keys to the JSON that toJson builds.
 */
package yo.landcape.ui.mp.comments.server.model

import rs.core.json.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

abstract class AbstractRequest {
  var commenterToken: String = ""

  /**
   * A fixed value that cannot be set, so every request built from this class sends the same
   * domain.
   */
  val domain = "comments.example"
  var path: String = ""

  open fun toJson(): JsonObject =
    JsonObject(LinkedHashMap<String, JsonElement>().apply {
      JsonUtil.setString(this, "commenterToken", commenterToken)
      JsonUtil.setString(this, "domain", domain)
      JsonUtil.setString(this, "path", path)
    })
}
