/*
 * Parses where the root parent of a comment sits, giving its id and position.
 */
package yo.landcape.ui.mp.comments.server.model

import rs.core.json.JsonUtil
import kotlinx.serialization.json.JsonObject

class RootParentResponse {
  var success: Boolean = false
  var rootParentHex: String = ""
  /**
   * A value of -1 means no position was given, both before parsing and when rootParentPosition is
   * missing from the JSON.
   */
  var rootParentPosition: Int = -1

  companion object PARSER {
    fun parse(json: JsonObject): RootParentResponse = RootParentResponse().apply {
      rootParentHex = JsonUtil.getString(json, "rootParentHex").orEmpty()
      rootParentPosition = JsonUtil.getInt(json, "rootParentPosition", -1)
      success = JsonUtil.getBoolean(json, "success", false)
    }
  }
}
