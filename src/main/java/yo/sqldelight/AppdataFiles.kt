/*
 * Immutable row holding a file path and its expiration string.
 */
package yo.sqldelight

data class AppdataFiles (
  val filePath: String,
  val expirationGmt: String
) {
  override fun toString(): String =
      "Appdata_files(file_path=$filePath, expiration_gmt=$expirationGmt)"
}
