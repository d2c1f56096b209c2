package database

import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import rs.core.Platform
import yo.sqldelight.Database

/**
 * The app's one SQLDelight database, opened on first use in the application's own SQLite file.
 */
object DatabaseProvider {
    val database: Database by lazy {
        Database(AndroidSqliteDriver(Database.Schema, Platform.getContext(), "app.db"))
    }
}
