/*
 * Builds the SQLDelight database for landscape data, along with the schema that creates a database
 * or upgrades it to version 14. A LandscapeDatabaseImpl hands one SqlDriver to TransacterImpl and
 * to each of its query objects, so all queries and transactions run on that driver. Schema.create
 * lays down all tables and indexes in one pass on an empty database. Schema.migrate brings an
 * older database forward through numbered steps in ascending order, pausing to run caller
 * callbacks at their versions.
 */
package yo.sqldelight.yocore

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import yo.sqldelight.AppdataFilesQueries
import yo.sqldelight.Database
import yo.sqldelight.JsonMapQueries
import yo.sqldelight.LandscapeGroupQueries
import yo.sqldelight.LandscapeQueries
import yo.sqldelight.LandscapeShowcaseQueries
import yo.sqldelight.LocationQueries
import kotlin.reflect.KClass

/**
 * Extension on any KClass; the receiver itself is never read and only scopes the call, which
 * always returns a new LandscapeDatabaseImpl.
 */
internal fun KClass<*>.newLandscapeDatabase(driver: SqlDriver): Database = LandscapeDatabaseImpl(driver)

/**
 * Same receiver pattern, but it returns the single Schema object rather than building anything.
 */
internal val KClass<*>.landscapeSchema: SqlSchema<QueryResult.Value<Unit>>
    get() = LandscapeDatabaseImpl.Schema

/**
 * Every query object below is made from the constructor's driver, the same one TransacterImpl
 * gets, so a transaction opened here covers statements from any of them.
 */
private class LandscapeDatabaseImpl(
    driver: SqlDriver,
) : TransacterImpl(driver), Database {
    override val landscapeShowcaseQueries: LandscapeShowcaseQueries = LandscapeShowcaseQueries(driver)

    override val landscapeQueries: LandscapeQueries = LandscapeQueries(driver)

    override val locationQueries: LocationQueries = LocationQueries(driver)

    override val jsonMapQueries: JsonMapQueries = JsonMapQueries(driver)

    override val landscapeGroupQueries: LandscapeGroupQueries = LandscapeGroupQueries(driver)

    override val appdataFilesQueries: AppdataFilesQueries = AppdataFilesQueries(driver)

    object Schema : SqlSchema<QueryResult.Value<Unit>> {
        // Version that a database made by create() is at; an upgrade from version k runs every
        // step from k up to 13.
        override val version: Long
            get() = 14

        // Makes the version-14 tables directly on an empty database without running any migration
        // step; the trailing 0 on each execute is the count of bound parameters.
        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            driver.execute(
                null,
                """
                |CREATE TABLE appdata_files (
                |    file_path TEXT NOT NULL,
                |    expiration_gmt TEXT NOT NULL,
                |    PRIMARY KEY(file_path)
                |)
                """.trimMargin(),
                0,
            )
            driver.execute(
                null,
                """
                |CREATE TABLE json_map (
                |    id TEXT NOT NULL,
                |    json TEXT NOT NULL,
                |    PRIMARY KEY(id)
                |)
                """.trimMargin(),
                0,
            )
            driver.execute(
                null,
                """
                |CREATE TABLE landscape (
                |    landscape_id TEXT NOT NULL UNIQUE PRIMARY KEY,
                |    is_new INTEGER NOT NULL,
                |    is_notified INTEGER NOT NULL,
                |    like_status INTEGER NOT NULL,
                |    is_reload_pending INTEGER NOT NULL,
                |    timestamp INTEGER,
                |    portrait_info TEXT,
                |    landscape_info TEXT,
                |    files_expiration_gmt INTEGER NOT NULL,
                |    trial_days_counter INTEGER NOT NULL,
                |    is_trial_day_notification_pending INTEGER NOT NULL,
                |    trial_timestamp INTEGER NOT NULL,
                |    server_json TEXT,
                |    views_json TEXT,
                |    custom_json TEXT,
                |    is_rewarded_trial INTEGER NOT NULL,
                |    open_counter INTEGER NOT NULL,
                |    server_version_check_timestamp INTEGER NOT NULL
                |)
                """.trimMargin(),
                0,
            )
            // landscape_group is created before landscape_showcase, the table its foreign key
            // names; SQLite resolves that reference only when rows are written, so this order is
            // accepted. ON DELETE CASCADE removes a showcase's groups along with it when foreign
            // keys are enabled on the connection.
            driver.execute(
                null,
                """
                |CREATE TABLE landscape_group (
                |-- Required to keep the order of the groups
                |    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                |    group_id INTEGER NOT NULL,
                |-- Deprecated
                |    showcase_id INTEGER NOT NULL,
                |-- Deprecated, look for group server_json in LandscpaeShowcase.server_json
                |    server_json TEXT NOT NULL,
                |    local_json TEXT NOT NULL,
                |
                |-- Deprecated
                |    FOREIGN KEY(showcase_id) REFERENCES landscape_showcase(id) ON UPDATE NO ACTION ON DELETE CASCADE
                |)
                """.trimMargin(),
                0,
            )
            driver.execute(
                null,
                """
                |CREATE TABLE landscape_showcase (
                |    id INTEGER NOT NULL,
                |    timestamp TEXT NOT NULL,
                |    group_count INTEGER NOT NULL,
                |    is_first_load INTEGER NOT NULL,
                |    version_check_timestamp INTEGER NOT NULL,
                |    server_json TEXT, PRIMARY KEY(id)
                |)
                """.trimMargin(),
                0,
            )
            driver.execute(
                null,
                """
                |CREATE TABLE location (
                |    locationId TEXT NOT NULL UNIQUE PRIMARY KEY,
                |    json TEXT NOT NULL
                |)
                """.trimMargin(),
                0,
            )
            // Indexes are made only after every table exists. The unique ones on file_path, id and
            // locationId cover the same columns as their tables' primary keys.
            driver.execute(null, "CREATE UNIQUE INDEX index_appdata_files_file_path ON appdata_files(file_path)", 0)
            driver.execute(null, "CREATE UNIQUE INDEX index_json_map_id ON json_map(id)", 0)
            driver.execute(null, "CREATE INDEX idx_showcase_id ON landscape_group(showcase_id)", 0)
            // Unique on group_id, so inserting a second row with a group_id already present fails,
            // even when its showcase_id differs.
            driver.execute(null, "CREATE UNIQUE INDEX idx_group_id ON landscape_group(group_id)", 0)
            driver.execute(null, "CREATE UNIQUE INDEX index_location_locationId ON location(locationId)", 0)
            return QueryResult.Unit
        }

        // Runs the schema steps in ranges split at each callback's afterVersion, so a callback
        // sees the schema as it stood at that version. Callbacks below oldVersion or at or above
        // newVersion are dropped. Example: old 3, new 14, callbacks at 9 and 5: steps 3..4, callback 5, steps
        // 5..8, callback 9, then steps 9..13.
        override fun migrate(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion,
        ): QueryResult.Value<Unit> {
            // Start of the next step range; it moves up to each callback's version as the
            // callbacks run.
            var lastVersion = oldVersion

            // A callback at exactly oldVersion runs first with no steps before it, since
            // migrate(3, 3) matches no step; a callback at newVersion or above never runs.
            callbacks.filter { it.afterVersion >= oldVersion && it.afterVersion < newVersion }
                .sortedBy { it.afterVersion }
                .forEach { callback ->
                    driver.migrate(lastVersion, callback.afterVersion)
                    callback.block(driver)
                    // The next range starts at this version, so the step numbered afterVersion
                    // runs after the callback, not before it.
                    lastVersion = callback.afterVersion
                }

            // This is false only when no callback ran and oldVersion is already at or above
            // newVersion; in that case no step runs.
            if (lastVersion < newVersion) {
                driver.migrate(lastVersion, newVersion)
            }
            return QueryResult.Unit
        }

        // Applies every schema step above oldVersion and below newVersion
        private fun SqlDriver.migrate(
            oldVersion: Long,
            newVersion: Long,
        ): QueryResult.Value<Unit> {
            // Step k runs when k lies in [oldVersion, newVersion). Example: migrate(5, 9) runs
            // steps 5, 6, 7 and 8 and skips steps 1 to 4 and 9 to 13. Step 1 makes both tables
            // without IF NOT EXISTS, so it expects neither table to exist yet.
            if (oldVersion <= 1 && newVersion > 1) {
                execute(
                    null,
                    """
                    |CREATE TABLE landscape_showcase (
                    |  id INTEGER NOT NULL,
                    |  timestamp TEXT NOT NULL,
                    |  group_count INTEGER NOT NULL,
                    |  is_first_load INTEGER NOT NULL,
                    |  version_check_timestamp INTEGER NOT NULL,
                    |  PRIMARY KEY(`id`)
                    |)
                    """.trimMargin(),
                    0,
                )
                execute(
                    null,
                    """
                    |CREATE TABLE landscape_group (
                    |  id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
                    |  group_id INTEGER NOT NULL,
                    |  showcase_id INTEGER NOT NULL,
                    |  server_json TEXT NOT NULL,
                    |  local_json TEXT NOT NULL,
                    |  FOREIGN KEY (showcase_id) REFERENCES landscape_showcase (id) ON DELETE CASCADE
                    |)
                    """.trimMargin(),
                    0,
                )
                execute(null, "CREATE INDEX idx_showcase_id ON landscape_group (showcase_id)", 0)
                execute(null, "CREATE UNIQUE INDEX idx_group_id ON landscape_group (group_id)", 0)
            }
            // IF NOT EXISTS lets this step pass over a landscape table that is already there; in
            // that case the table's existing columns stay as they are.
            if (oldVersion <= 2 && newVersion > 2) {
                execute(
                    null,
                    """
                    |CREATE TABLE IF NOT EXISTS landscape (
                    |  landscape_id TEXT NOT NULL,
                    |  is_new INTEGER NOT NULL,
                    |  is_notified INTEGER NOT NULL,
                    |  is_reload_pending INTEGER NOT NULL,
                    |  timestamp INTEGER NOT NULL,
                    |  portrait_info TEXT,
                    |  landscape_info TEXT,
                    |  files_expiration_gmt INTEGER NOT NULL,
                    |  PRIMARY KEY(landscape_id)
                    |)
                    """.trimMargin(),
                    0,
                )
            }
            if (oldVersion <= 3 && newVersion > 3) {
                execute(
                    null,
                    """
                    |CREATE TABLE IF NOT EXISTS appdata_files (
                    |  file_path TEXT NOT NULL,
                    |  expiration_gmt TEXT NOT NULL,
                    |  PRIMARY KEY(file_path)
                    |)
                    """.trimMargin(),
                    0,
                )
                execute(null, "CREATE UNIQUE INDEX index_appdata_files_file_path ON appdata_files (file_path)", 0)
            }
            if (oldVersion <= 4 && newVersion > 4) {
                // Adds the nullable server_json that create() also gives landscape_showcase;
                // existing rows get NULL.
                execute(null, "ALTER TABLE landscape_showcase ADD COLUMN server_json TEXT", 0)
            }
            if (oldVersion <= 5 && newVersion > 5) {
                // SQLite needs a default to add a NOT NULL column. Existing landscapes therefore
                // start with trial_days_counter 3 and no pending trial notification.
                execute(null, "ALTER TABLE landscape ADD COLUMN trial_days_counter INTEGER NOT NULL DEFAULT 3", 0)
                execute(null, "ALTER TABLE landscape ADD COLUMN is_trial_day_notification_pending INTEGER NOT NULL DEFAULT 0", 0)
            }
            if (oldVersion <= 6 && newVersion > 6) {
                execute(null, "ALTER TABLE landscape ADD COLUMN trial_timestamp INTEGER NOT NULL DEFAULT 0", 0)
            }
            if (oldVersion <= 7 && newVersion > 7) {
                // Existing rows get like_status 0 and a NULL server_json.
                execute(null, "ALTER TABLE landscape ADD COLUMN like_status INTEGER NOT NULL DEFAULT 0", 0)
                execute(null, "ALTER TABLE landscape ADD COLUMN server_json TEXT", 0)
            }
            if (oldVersion <= 8 && newVersion > 8) {
                execute(null, "ALTER TABLE landscape ADD COLUMN views_json TEXT", 0)
            }
            if (oldVersion <= 9 && newVersion > 9) {
                // Unlike steps 2 and 3, this step uses plain CREATE TABLE, so it fails if json_map
                // already exists.
                execute(
                    null,
                    """
                    |CREATE TABLE json_map (
                    |    id TEXT NOT NULL,
                    |    json TEXT NOT NULL,
                    |    PRIMARY KEY(id)
                    |)
                    """.trimMargin(),
                    0,
                )
                execute(null, "CREATE UNIQUE INDEX index_json_map_id ON json_map(id)", 0)
            }
            if (oldVersion <= 10 && newVersion > 10) {
                execute(null, "ALTER TABLE landscape ADD COLUMN custom_json TEXT", 0)
            }
            if (oldVersion <= 11 && newVersion > 11) {
                execute(null, "ALTER TABLE landscape ADD COLUMN is_rewarded_trial INTEGER NOT NULL DEFAULT 0", 0)
            }
            if (oldVersion <= 12 && newVersion > 12) {
                execute(null, "ALTER TABLE landscape ADD COLUMN open_counter INTEGER NOT NULL DEFAULT 0", 0)
            }
            if (oldVersion <= 13 && newVersion > 13) {
                // Last step, taking the schema from version 13 to 14, the value Schema.version
                // reports.
                execute(null, "ALTER TABLE landscape ADD COLUMN server_version_check_timestamp INTEGER NOT NULL DEFAULT 0", 0)
                // The location table that create() makes at this version; no earlier step made it.
                execute(null, "CREATE TABLE IF NOT EXISTS location (locationId TEXT NOT NULL UNIQUE PRIMARY KEY, json TEXT NOT NULL)", 0)
                execute(null, "CREATE UNIQUE INDEX IF NOT EXISTS index_location_locationId ON location(locationId)", 0)
            }
            return QueryResult.Unit
        }
    }
}
