/*
 * Holds one comment as the server returns it and parses it from JSON; a field missing from the
 * JSON keeps an empty-string, zero or false default.
 */
package yo.landcape.ui.mp.comments.server.model

import rs.core.json.JsonUtil
import kotlinx.serialization.json.JsonElement

class Comment {
  var commentHex: String = ""
  var commenterHex: String = ""
  /**
   * The marker "root" means a top-level comment, and isRoot compares against exactly this string.
   */
  var parentHex: String = "root"
  var markdown: String = ""
  var html: String = ""
  var creationDate: String = ""
  var score: Int = 0
  var direction: Int = 0
  var deleted: Boolean = false
  var repliesCount: Int = 0


  val isRoot: Boolean
    get() = "root" == parentHex

  companion object PARSER {
    fun parse(json: JsonElement) = Comment().apply {
      repliesCount = JsonUtil.getInt(json, "repliesCount", 0)
      deleted = JsonUtil.getBoolean(json, "deleted", false)
      direction = JsonUtil.getInt(json, "direction", 0)
      creationDate = JsonUtil.getString(json, "creationDate").orEmpty()
      score = JsonUtil.getInt(json, "score", 0)
      html = JsonUtil.getString(json, "html").orEmpty()
      markdown = JsonUtil.getString(json, "markdown").orEmpty()
      // A missing parentHex becomes "root", so a comment without a parent counts as top-level and
      // isRoot returns true.
      parentHex = JsonUtil.getString(json, "parentHex") ?: "root"
      commentHex = JsonUtil.getString(json, "commentHex").orEmpty()
      commenterHex = JsonUtil.getString(json, "commenterHex").orEmpty()
    }
  }
}
