/*
 * Declares the database entry point: a Transacter exposing one query object per table group, with
 * Schema and invoke(driver) delegating to extension functions on Database::class for the schema
 * and the instance.
 */
package yo.sqldelight

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.SqlDriver
import yo.sqldelight.yocore.landscapeSchema
import yo.sqldelight.yocore.newLandscapeDatabase

interface Database : Transacter {
  val landscapeShowcaseQueries: LandscapeShowcaseQueries

  val landscapeQueries: LandscapeQueries

  val locationQueries: LocationQueries

  val jsonMapQueries: JsonMapQueries

  val landscapeGroupQueries: LandscapeGroupQueries

  val appdataFilesQueries: AppdataFilesQueries

  companion object {
    val Schema
      get() = Database::class.landscapeSchema

    operator fun invoke(driver: SqlDriver): Database = Database::class.newLandscapeDatabase(driver)
  }
}
