/*
 * Pairs a location id with its JSON text.
 */
package yo.sqldelight

data class Location2(
  val locationId: String,
  val json: String,
) {
  override fun toString(): String = "Location(locationId=$locationId, json=$json)"
}
