package yo.lib.mp.model.appdata

import database.DatabaseProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rs.core.App
import rs.core.time.TimeUtil

/**
 * Remembers until when each downloaded app data file is needed (table appdata_files), so that
 * the files purge can drop those no longer used.
 */
class AppdataRepository {
    /**
     * The file at path is needed for ttlMs from now.
     */
    fun markFileUsage(path: String, ttlMs: Long) {
        val expiration = TimeUtil.formatGmt(TimeUtil.gmtNow() + ttlMs)
        App.taskScope().launch(Dispatchers.IO) {
            DatabaseProvider.database.appdataFilesQueries.insertFile(path, expiration)
        }
    }
}
