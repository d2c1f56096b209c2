package yo.lib.mp.model.landscape

import rs.core.App
import rs.core.RsError
import rs.core.task.CoroutineTask
import rs.core.task.Task2
import java.io.File

/**
 * The user's landscapes as folders in the app's files; an id is the folder path, optionally as a
 * file:// URL.
 */
class LandscapeFileRepository : LandscapeDiskRepository("LandscapeFileRepository") {
    override fun acquireNewId(): AcquireNewLandscapeIdTask = AcquireNewFileLandscapeIdTask()

    override fun deleteLandscape(landscapeId: String): Task2 = object : CoroutineTask(App.taskScope()) {
        override fun doRun() {
            dirOf(landscapeId).deleteRecursively()
        }
    }

    override fun saveFile(id: String, fileName: String, text: String): Task2 = object : CoroutineTask(App.taskScope()) {
        override fun doRun() {
            write(this, id, fileName) { it.writeText(text) }
        }
    }

    override fun saveFile(id: String, data: ByteArray, fileName: String, mimeType: String): Task2 = object : CoroutineTask(App.taskScope()) {
        override fun doRun() {
            write(this, id, fileName) { it.writeBytes(data) }
        }
    }

    private fun write(task: CoroutineTask, id: String, fileName: String, writer: (File) -> Unit) {
        val dir = dirOf(id)
        // Two files saved at once may both find no folder: only a folder that still is not there fails.
        if (!dir.mkdirs() && !dir.isDirectory) {
            task.errorFinish(RsError("error", "Folder can't be created: $dir"))
            return
        }
        writer(File(dir, fileName))
    }

    private fun dirOf(id: String): File = File(id.removePrefix("file://"))
}
