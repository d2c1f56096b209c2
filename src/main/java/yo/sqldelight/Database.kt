package yo.sqldelight

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.SqlDriver
import yo.sqldelight.yocore.getLandscapeSchema
import yo.sqldelight.yocore.newLandscapeDatabase

/**
 * Single entry point bundling one queries object per table group over a shared driver and
 * transaction support.
 */
interface Database : Transacter {
  val landscapeShowcaseQueries: LandscapeShowcaseQueries

  val landscapeQueries: LandscapeQueries

  val locationQueries: LocationQueries

  val jsonMapQueries: JsonMapQueries

  val landscapeGroupQueries: LandscapeGroupQueries

  val appdataFilesQueries: AppdataFilesQueries

  companion object {
    /**
     * Schema lookup is delegated on each access.
     */
    val Schema
      get() = getLandscapeSchema(Database::class)

    /**
     * Construction goes through newLandscapeDatabase with the given driver.
     */
    operator fun invoke(driver: SqlDriver): Database = newLandscapeDatabase(Database::class,
        driver)
  }
}
