/*
 * Stores location rows as an id plus a JSON string. getAll lists rows ordered by locationId.
 * getById looks up one row through the inner GetByIdQuery. saveLocation and deleteLocation write,
 * then notify the location table. GetByIdQuery listens on that same table, so any save or delete
 * notifies an open single-row query, not only changes to its own id.
 */
package yo.sqldelight

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class LocationQueries(
    driver: SqlDriver
) : TransacterImpl(driver) {
  public fun <T : Any> getAll(mapper: (locationId: String, json: String) -> T): Query<T> =
      Query(671383049, arrayOf("location"), driver, "Location.sq", "getAll", """
  |SELECT location.locationId, location.json
  |FROM location
  |ORDER BY locationId
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun getAll(): Query<Location2> = getAll { locationId, json ->
    Location2(
      locationId,
      json
    )
  }

  /**
   * INSERT OR REPLACE turns a uniqueness conflict into a replacement of the old row, not an error.
   */
  public fun saveLocation(locationId: String, json: String) {
    driver.execute(736958039, """
    |INSERT OR REPLACE INTO location(locationId, json) VALUES(?,?)
    """.trimMargin(), 2) {
      bindString(0, locationId)
      bindString(1, json)
    }
    notifyQueries(736958039, {
      notifyLocation(it)
    })
  }

  private fun notifyLocation(emit: (String) -> Unit): Unit {
    emit("location")
  }

  /**
   * Notifies location even when no row matched.
   */
  public fun deleteLocation(locationId: String) {
    driver.execute(585292105, """DELETE FROM location WHERE locationId = ?""", 1) {
      bindString(0, locationId)
    }
    notifyQueries(585292105, {
      notifyLocationTables(it)
    })
  }

  private fun notifyLocationTables(emit: (String) -> Unit): Unit {
    emit("location")
  }

  public fun <T : Any> getById(locationId: String, mapper: (locationId: String, json: String) -> T):
      Query<T> = GetByIdQuery(locationId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun getById(locationId: String): Query<Location2> = getById(locationId) { locationId_, json
      ->
    Location2(
      locationId_,
      json
    )
  }

  /**
   * Needed because the SQL takes an argument: each execute rebinds the locationId captured at
   * construction, while listeners attach by table name only.
   */
  private inner class GetByIdQuery<out T : Any>(
    private val locationId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("location", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("location", listener = listener)
    }

    /**
     * For an unknown id the cursor has no rows, so executeAsOneOrNull gives null while
     * executeAsOne throws.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(81334392, """
    |SELECT location.locationId, location.json FROM location WHERE locationId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, locationId)
    }

    override fun toString(): String = "Location.sq:get"
  }
}
