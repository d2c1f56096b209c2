/*
 * Reads and writes rows of the appdata_files table through a SqlDriver, mapping each row to
 * AppdataFiles or to a caller-supplied type. Every write notifies listeners registered on
 * appdata_files, so queries built by getAll can run again.
 */
package yo.sqldelight

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class AppdataFilesQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  public fun getAll(): Query<AppdataFiles> = getAll { filePath, expirationGmt ->
    AppdataFiles(
      filePath,
      expirationGmt
    )
  }

  /**
   * Both columns are read with !!, so a NULL in either column throws NullPointerException while
   * mapping.
   */
  public fun <T : Any> getAll(mapper: (filePath: String, expirationGmt: String) -> T): Query<T> =
      Query(-1_086_636_032, arrayOf("appdata_files"), driver, "AppdataFiles.sq", "getAll",
      """
  |SELECT appdata_files.file_path, appdata_files.expiration_gmt
  |FROM appdata_files
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun insertFile(filePath: String, expirationGmt: String) {
    driver.execute(-1_021_061_042, """
        |INSERT OR REPLACE INTO appdata_files(
        |    file_path,
        |    expiration_gmt
        |) VALUES(
        |    ?,?
        |)
        """.trimMargin(), 2) {
          bindString(0, filePath)
          bindString(1, expirationGmt)
        }
    // Emitting the table name wakes Queries that watch appdata_files.
    notifyQueries(-1_021_061_042) { emit ->
      emit("appdata_files")
    }
  }
}
