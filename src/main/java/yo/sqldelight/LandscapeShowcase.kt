/*
 * Holds the showcase record; only server_json may be null, and toString prints Landscape_showcase.
 */
package yo.sqldelight

data class LandscapeShowcase(
  val id: Long,
  val timestamp: String,
  val group_count: Long,
  val is_first_load: Long,
  val version_check_timestamp: Long,
  val server_json: String?,
) {
  override fun toString(): String =
      "Landscape_showcase(id=$id, timestamp=$timestamp, group_count=$group_count, is_first_load=$is_first_load, version_check_timestamp=$version_check_timestamp, server_json=$server_json)"
}
