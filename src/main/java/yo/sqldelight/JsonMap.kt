/*
 * Immutable row pairing a string id with its JSON text.
 */
package yo.sqldelight

data class JsonMap (
  val id: String,
  val json: String
) {
  override fun toString(): String = "Json_map(id=$id, json=$json)"
}
