/*
 * Checks the generated SQLDelight queries against a real Android SQLite driver. Each test opens
 * its own database through open, which records the driver so the @After method can close it. The
 * landscape helper fixes every column except id, trial days and portrait info. The migration test
 * opens a database at version 1 with a schema that creates nothing, then runs the real schema's
 * migrate, so every table the later queries use must come from migrations.
 */
package yo.sqldelight

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DatabaseQueriesTest {
    private val drivers = mutableListOf<SqlDriver>()

    /**
     * A null name gives an in-memory database, so each open starts empty and tests never see each
     * other's rows.
     */
    private fun open(schema: SqlSchema<QueryResult.Value<Unit>> = Database.Schema): Database {
        val driver = AndroidSqliteDriver(schema, RuntimeEnvironment.getApplication(), null)
        drivers.add(driver)
        return Database(driver)
    }

    @After
    fun close() = drivers.forEach { it.close() }

    /**
     * Only the id, the trial-day counter and portrait info vary; the remaining arguments are fixed
     * filler, so row comparisons depend on those three alone.
     */
    private fun Database.saveLandscape(id: String, trialDays: Long, portraitInfo: String?) =
        landscapeQueries.saveLandscape(id, 1, 0, 0, 0, 5, portraitInfo, null, 0, trialDays, 0, 0, null, null, null, 0, 0, 0)

    @Test
    fun landscapeRowsAreReplacedWholeAndDeleted() {
        val db = open()
        // Saving "b" again with 1 day and no portrait must replace the whole row. No column from
        // the first save survives, so trialDaysCounter reads 1 and portraitInfo reads null.
        db.saveLandscape("b", 3, "p")
        db.saveLandscape("a", 3, null)
        db.saveLandscape("b", 1, null)
        val rows = db.landscapeQueries.selectAll().executeAsList()
        // The rows are expected in the order "a", "b", even though "b" was inserted first.
        assertEquals(listOf("a", "b"), rows.map { it.landscapeId })
        assertEquals(1L, rows[1].trialDaysCounter)
        assertNull(rows[1].portraitInfo)
        db.landscapeQueries.deleteLandscape("a")
        assertEquals(listOf("b"), db.landscapeQueries.selectAll().executeAsList().map { it.landscapeId })
    }

    @Test
    fun locationAndJsonMapAreKeyedById() {
        val db = open()
        db.locationQueries.saveLocation("gn:1", "{}")
        db.locationQueries.saveLocation("gn:2", "{\"a\":1}")
        // Saving the same id again replaces its json, and a missing id gives null from
        // executeAsOneOrNull.
        db.locationQueries.saveLocation("gn:1", "{\"b\":2}")
        assertEquals("{\"b\":2}", db.locationQueries.getById("gn:1").executeAsOne().json)
        assertNull(db.locationQueries.getById("gn:3").executeAsOneOrNull())
        db.locationQueries.deleteLocation("gn:2")
        assertEquals(listOf("gn:1"), db.locationQueries.getAll().executeAsList().map { it.locationId })

        db.jsonMapQueries.replace("location", "[1]")
        db.jsonMapQueries.replace("location", "[2]")
        assertEquals("[2]", db.jsonMapQueries.get("location").executeAsOne().json)
        assertNull(db.jsonMapQueries.get("other").executeAsOneOrNull())
    }

    @Test
    fun showcaseGroupsAndAppdataFilesInOneTransaction() {
        val db = open()
        // The showcase and both groups are written in a single transaction.
        db.transaction {
            db.landscapeShowcaseQueries.saveShowcase(1, "2024-01-01", 2, 1, 0, null)
            db.landscapeGroupQueries.replace(20, 1, "{}", "{}")
            db.landscapeGroupQueries.replace(10, 1, "{}", "{}")
        }
        // group_count comes from saveShowcase's third argument, 2.
        assertEquals(2L, db.landscapeShowcaseQueries.getShowcase().executeAsOne().group_count)
        // Groups are expected in insertion order (20 before 10), not sorted by id.
        assertEquals(listOf(20L, 10L), db.landscapeGroupQueries.getAll().executeAsList().map { it.group_id })
        db.landscapeGroupQueries.clear()
        db.landscapeShowcaseQueries.deleteAllShowcases()
        assertEquals(0, db.landscapeGroupQueries.getAll().executeAsList().size)
        assertNull(db.landscapeShowcaseQueries.getShowcase().executeAsOneOrNull())

        db.appdataFilesQueries.insertFile("water/1.png", "2024-01-02")
        // Inserting the same path twice leaves a single row carrying the later date.
        db.appdataFilesQueries.insertFile("water/1.png", "2024-01-03")
        assertEquals(listOf(AppdataFiles("water/1.png", "2024-01-03")), db.appdataFilesQueries.getAll().executeAsList())
    }

    @Test
    fun migrationFromFirstVersionGivesTheTablesTheQueriesUse() {
        // A version-1 schema whose create does nothing leaves the database with no tables, so only
        // the migration below can create them.
        val first = object : SqlSchema<QueryResult.Value<Unit>> {
            override val version = 1L
            override fun create(driver: SqlDriver) = QueryResult.Unit
            override fun migrate(driver: SqlDriver, oldVersion: Long, newVersion: Long, vararg callbacks: app.cash.sqldelight.db.AfterVersion) = QueryResult.Unit
        }
        val db = open(first)
        // The migration runs on the driver that open just recorded, from version 1 up to the
        // current schema version.
        Database.Schema.migrate(drivers.last(), 1, Database.Schema.version)
        db.saveLandscape("a", 3, null)
        db.locationQueries.saveLocation("gn:1", "{}")
        db.jsonMapQueries.replace("k", "v")
        db.landscapeShowcaseQueries.saveShowcase(1, "t", 0, 0, 0, "{}")
        db.landscapeGroupQueries.replace(1, 1, "{}", "{}")
        db.appdataFilesQueries.insertFile("f", "g")
        assertEquals(3L, db.landscapeQueries.selectAll().executeAsOne().trialDaysCounter)
        // server_json holds saveShowcase's sixth argument.
        assertEquals("{}", db.landscapeShowcaseQueries.getShowcase().executeAsOne().server_json)
    }
}
