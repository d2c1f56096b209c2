package yo.lib.mp.model.appdata

import rs.core.file.DirectoryPath
import rs.core.file.FileDownloadClientTask
import rs.core.file.FilePaths
import rs.core.task.TaskEvent
import yo.lib.mp.model.YoModel

/**
 * Downloads an app data file (path under the appdata server) into the app's appdata folder and
 * marks it needed for ttlMs.
 */
class AppdataFileDownloadTask(val path: String, private val ttlMs: Long) :
    FileDownloadClientTask(AppdataServer.getServerUrl(path), DirectoryPath(FilePaths.getRootDirectory() + "/appdata/" + path.substringBeforeLast('/', ""))) {

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isSuccess) YoModel.appdataRepo.markFileUsage(path, ttlMs)
    }
}
