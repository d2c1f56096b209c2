/*
 * Keeps the landscape_showcase table, which readers treat as one record: getShowcase returns only
 * the row with the smallest id. saveShowcase upserts a row and notifies landscape_showcase.
 * deleteAllShowcases empties that table and notifies both landscape_showcase and landscape_group,
 * so queries on either table are told to refresh.
 */
package yo.sqldelight

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class LandscapeShowcaseQueries(
    driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * ORDER BY id LIMIT 1 yields at most one row; with ids 1 and 5 present, id 1 comes back, and an
   * empty table gives no row.
   */
  public fun <T : Any> getShowcase(mapper: (
    id: Long,
    timestamp: String,
    groupCount: Long,
    isFirstLoad: Long,
    versionCheckTimestamp: Long,
    serverJson: String?,
  ) -> T): Query<T> = Query(-1158781976, arrayOf("landscape_showcase"), driver, "LandscapeShowcase.sq", "getShowcase", """
  |SELECT landscape_showcase.id, landscape_showcase.timestamp, landscape_showcase.group_count, landscape_showcase.is_first_load, landscape_showcase.version_check_timestamp, landscape_showcase.server_json FROM landscape_showcase ORDER BY id LIMIT 1
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  public fun getShowcase(): Query<LandscapeShowcase> = getShowcase { id, timestamp, groupCount,
      isFirstLoad, versionCheckTimestamp, serverJson ->
    LandscapeShowcase(
      id,
      timestamp,
      groupCount,
      isFirstLoad,
      versionCheckTimestamp,
      serverJson
    )
  }

  /**
   * A row conflicting on a uniqueness constraint is replaced, so saving again with the same key
   * overwrites instead of adding a second record.
   */
  public fun saveShowcase(
    id: Long,
    timestamp: String,
    groupCount: Long,
    isFirstLoad: Long,
    versionCheckTimestamp: Long,
    serverJson: String?,
  ) {
    driver.execute(
                    -1631238956,
                    """
      |INSERT OR REPLACE INTO landscape_showcase(
      |    id,
      |    timestamp,
      |    group_count,
      |    is_first_load,
      |    version_check_timestamp,
      |    server_json
      |) VALUES(
      |    ?,?,?,?,?,?
      |)
             """.trimMargin(), 6) {
      bindLong(0, id)
      bindString(1, timestamp)
      bindLong(2, groupCount)
      bindLong(3, isFirstLoad)
      bindLong(4, versionCheckTimestamp)
      bindString(5, serverJson)
    }
    notifyQueries(-1631238956, {
      notifyShowcase(it)
    })
  }

  private fun notifyShowcase(emit: (String) -> Unit): Unit {
    emit("landscape_showcase")
  }

  public fun deleteAllShowcases() {
    driver.execute(1341037563, """DELETE FROM landscape_showcase""", 0)
    notifyQueries(1341037563, {
      notifyShowcaseTables(it)
    })
  }

  /**
   * Emits landscape_group even though the DELETE touches only landscape_showcase, so group queries
   * are refreshed too.
   */
  private fun notifyShowcaseTables(emit: (String) -> Unit): Unit {
    emit("landscape_group")
    emit("landscape_showcase")
  }
}
