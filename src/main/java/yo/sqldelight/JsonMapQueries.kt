/*
 * Looks up and upserts rows of json_map by id through a SqlDriver. get returns a lazy JsonMapQuery
 * bound to one id. replace writes a row and then emits json_map, so any listener that JsonMapQuery
 * attached to that table is told to run again.
 */
package yo.sqldelight

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class JsonMapQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  public fun get(id: String): Query<JsonMap> = get(id) { id_, json ->
    JsonMap(
      id_,
      json
    )
  }

  /**
   * A NULL id or json column throws NullPointerException through !!.
   */
  public fun <T : Any> get(id: String, mapper: (id: String, json: String) -> T): Query<T> =
      JsonMapQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun replace(id: String, json: String) {
    driver.execute(-818_840_608, """
        |INSERT OR REPLACE INTO json_map(
        |    id,
        |    json
        |) VALUES(
        |    ?,?
        |)
        """.trimMargin(), 2) {
          bindString(0, id)
          bindString(1, json)
        }
    notifyQueries(-818_840_608) { emit ->
      emit("json_map")
    }
  }

  // Selects the single json_map row with the given id.
  private inner class JsonMapQuery<out T : Any>(
    private val id: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * The listener is attached to the whole table, so any replace triggers a re-run, not only a
     * replace for this id.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("json_map", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("json_map", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(407_682_959, """SELECT json_map.id, json_map.json FROM json_map WHERE id = ?""",
        mapper, 1) {
      // The id is bound again on each execute, so every re-run uses the same key.
      bindString(0, id)
    }

    public override fun toString(): String = "JsonMap.sq:get"
  }
}
