/*
 * Holds one landscape group row; toString prints the table-style name Landscape_group.
 */
package yo.sqldelight

data class LandscapeGroup(
  val id: Long,
  val group_id: Long,
  val showcase_id: Long,
  val server_json: String,
  val local_json: String,
) {
  override fun toString(): String =
      "Landscape_group(id=$id, group_id=$group_id, showcase_id=$showcase_id, server_json=$server_json, local_json=$local_json)"
}
