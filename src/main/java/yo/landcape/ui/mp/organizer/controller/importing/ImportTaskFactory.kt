/*
 * Maps a folder uri to an ImportFromDirTask and a single-file uri to a LandscapeImportTask. Both
 * are returned as plain BaseTask, so callers cast the compute result themselves.
 */
package yo.landcape.ui.mp.organizer.controller.importing

import rs.core.task.BaseTask

object ImportTaskFactory {
    fun createDirImportTask(uri: String): BaseTask {
        return ImportFromDirTask(uri)
    }

    fun createFileImportTask(uri: String): BaseTask {
        return LandscapeImportTask(uri)
    }
}
