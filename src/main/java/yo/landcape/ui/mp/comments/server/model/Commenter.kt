/*
 * Models a commenter that PARSER reads from server JSON and toJson writes back as a JSON string;
 * both directions store the moderator field under the key isModerator.
 */
package yo.landcape.ui.mp.comments.server.model

import rs.core.json.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class Commenter() {
  var name: String = ""
  var commenterHex: String = ""
  var moderator: Boolean = false


  /**
   * For cases where only a display name is known; commenterHex stays empty and moderator stays
   * false.
   */
  constructor(name: String) : this() {
    this.name = name
  }

  fun toJson(): String = JsonUtil.toJsonString(JsonObject(LinkedHashMap<String, JsonElement>().apply {
    JsonUtil.setString(this, "name", name)
    JsonUtil.setString(this, "commenterHex", commenterHex)
    JsonUtil.setBooleanWithDefault(this, "isModerator", moderator, false)
  }))

  companion object PARSER {
    // Takes a JsonElement rather than a JsonObject, so array entries and map values can be passed
    // in directly.
    fun parse(json: JsonElement) = Commenter().apply {
      name = JsonUtil.getString(json, "name").orEmpty()
      commenterHex = JsonUtil.getString(json, "commenterHex").orEmpty()
      moderator = JsonUtil.getBoolean(json, "isModerator", false)

    }
  }

}
