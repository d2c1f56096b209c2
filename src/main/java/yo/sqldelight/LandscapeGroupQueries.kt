/*
 * Reads, upserts and clears rows of landscape_group through a SqlDriver. getAll returns rows
 * ordered by id, mapped to LandscapeGroup or to a caller type. replace and clear each write to the
 * table and then emit landscape_group, so queries registered on that table run again.
 */
package yo.sqldelight

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class LandscapeGroupQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  public fun getAll(): Query<LandscapeGroup> = getAll { id, group_id, showcase_id, server_json,
      local_json ->
    LandscapeGroup(
      id,
      group_id,
      showcase_id,
      server_json,
      local_json
    )
  }

  /**
   * All five columns are read with !!, so any NULL column throws NullPointerException during
   * mapping.
   */
  public fun <T : Any> getAll(mapper: (
    id: Long,
    group_id: Long,
    showcase_id: Long,
    server_json: String,
    local_json: String
  ) -> T): Query<T> = Query(-214_216_744, arrayOf("landscape_group"), driver, "LandscapeGroup.sq",
      "getAll",
      "SELECT landscape_group.id, landscape_group.group_id, landscape_group.showcase_id, landscape_group.server_json, landscape_group.local_json FROM landscape_group ORDER BY landscape_group.id") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!
    )
  }

  public fun replace(
    group_id: Long,
    showcase_id: Long,
    server_json: String,
    local_json: String
  ) {
    // id is not among the inserted columns, so this call never sets it.
    driver.execute(-148_641_754, """
    |INSERT OR REPLACE INTO landscape_group(
    |    group_id,
    |    showcase_id,
    |    server_json,
    |    local_json
    |) VALUES(
    |    ?,?,?,?
    |)
    """.trimMargin(), 4) {
      bindLong(0, group_id)
      bindLong(1, showcase_id)
      bindString(2, server_json)
      bindString(3, local_json)
    }
    // Without this emit, a live getAll query would keep showing stale rows.
    notifyQueries(-148_641_754) { emit ->
      emit("landscape_group")
    }
  }

  public fun clear() {
    // The statement has zero bound parameters, so no binder lambda is passed.
    driver.execute(-49_389_719, """DELETE FROM landscape_group""", 0)
    notifyQueries(-49_389_719) { emit ->
      emit("landscape_group")
    }
  }
}
