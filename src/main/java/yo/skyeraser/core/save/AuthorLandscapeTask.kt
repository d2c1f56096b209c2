/*
 * Saves a landscape archive as the single child task of a composite task and keeps the resulting
 * file for callers. The inner task runs LandscapeArchiver.save. It logs and reports an exception
 * instead of rethrowing, and still records whatever archive file the archiver holds. The finish
 * listener copies that file into savedFile, so getSavedFile returns null until the child has
 * finished.
 */
package yo.skyeraser.core.save

import java.io.File
import rs.core.log
import rs.core.severe
import rs.core.task.BaseTask
import rs.core.task.CompositeTask
import yo.lib.mp.model.landscape.LandscapeInfo

class AuthorLandscapeTask(
    private val landscapeInfo: LandscapeInfo
) : CompositeTask() {
    private var savedFile: File? = null

    fun getSavedFile(): File? {
        return savedFile
    }

    fun getLandscapeInfo(): LandscapeInfo {
        return landscapeInfo
    }

    override fun doInit() {
        val archiveTask = ArchiveSaveTask()
        // once attaches the listener for a single finish event of this child.
        archiveTask.onFinishSignal.once {
            savedFile = archiveTask.compute()
            log("AuthorLandscape", "landscape archive saved to ${archiveTask.compute()}")
        }

        add(archiveTask)
    }

    private inner class ArchiveSaveTask : BaseTask() {
        private var archiveFile: File? = null

        fun setArchiveFile(value: File?) {
            archiveFile = value
        }

        public override fun compute() = archiveFile

        override fun doRun() {
            val landscapeArchiver = LandscapeArchiver(getLandscapeInfo())
            try {
                landscapeArchiver.save()
            }
            catch (e: Exception) {
                log("AuthorLandscape", "save error!!!")
                severe(e)
            }
            setArchiveFile(landscapeArchiver.getArchiveFile())
        }
    }
}
