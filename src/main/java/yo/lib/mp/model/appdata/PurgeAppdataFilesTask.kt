package yo.lib.mp.model.appdata

import database.DatabaseProvider
import java.io.File
import rs.core.App
import rs.core.file.FilePaths
import rs.core.task.CoroutineTask
import rs.core.time.TimeUtil

/**
 * Deletes the downloaded app data files whose marked usage (AppdataRepository.markFileUsage) has
 * expired. Paths are those under the app's appdata folder that AppdataFileDownloadTask writes.
 */
class PurgeAppdataFilesTask : CoroutineTask(App.taskScope()) {
    override fun doRun() {
        val now = TimeUtil.gmtNow()
        val root = FilePaths.getRootDirectory() + "/appdata/"
        for (row in DatabaseProvider.database.appdataFilesQueries.getAll().executeAsList()) {
            if (TimeUtil.parseGmt(row.expirationGmt) < now) File(root + row.filePath).deleteRecursively()
        }
    }
}
