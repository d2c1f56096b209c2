/*
 * Parses one page of comments together with the commenters they refer to, the total count and
 * whether the caller is a moderator.
 */
package yo.landcape.ui.mp.comments.server.model

import rs.core.json.JsonUtil
import kotlinx.serialization.json.JsonObject

class CommentsPage {
  var page: Int = 0
  var totalComments: Int = 0
  var moderator: Boolean = false
  var commenters: Map<String, Commenter> = emptyMap()
  var comments: List<Comment> = emptyList()


  companion object PARSER {
    fun parse(json: JsonObject) = CommentsPage().apply {
      // The field's current value, false, serves as the fallback when isModerator is missing.
      moderator = JsonUtil.getBoolean(json, "isModerator", moderator)
      totalComments = JsonUtil.getInt(json, "totalComments", 0)
      page = JsonUtil.getInt(json, "page", 0)
      comments = JsonUtil.getArray(json, "comments")
        ?.map(Comment.PARSER::parse)
        ?.toList()
        ?: emptyList()
      // commenters arrives as a JSON object keyed by string; entries for which getJsonObject
      // returns null are skipped by mapNotNull, and a missing object gives an empty map.
      commenters = JsonUtil.getJsonObject(json, "commenters")
        ?.let { commentersJson ->
          commentersJson.keys.mapNotNull { k ->
            JsonUtil.getJsonObject(commentersJson, k)
              ?.let { Pair(k, Commenter.PARSER.parse(it)) }
          }
        }
        ?.toMap() ?: emptyMap()
    }
  }
}
