/*
 * Replaces a file with the task's bytes in steps. It writes a temp file beside the target, moves
 * the current file aside, renames the temp file into place, then deletes the moved-aside copy. The
 * target only ever receives a fully written file, and only by rename. Each failure ends the task
 * through errorFinish and stops.
 */
package rs.lib.mp.file

import rs.core.App
import rs.core.RsError
import rs.core.file.DirectoryPath
import rs.core.file.FileBytesWriter
import rs.core.info

class FileWriteTask(private val path: String, data: ByteArray) : BinaryTask(data) {
    override fun doRun() {
        val targetFile = DirectoryPath(path)

        // 1. write to temp file
        val newFilePostfix = "_" + App.getUniqueId()
        val tmpFile = DirectoryPath(path + newFilePostfix)

        val success = FileBytesWriter.writeBytes(tmpFile.path, data)
        if (!success) {
            errorFinish(RsError("error", "Failed to write temp file " +tmpFile.path))
            return
        }

        // 2. rename file
        val oldFilePostfix = "_" + App.getUniqueId() + "_old"
        val oldTargetFile = DirectoryPath(path + oldFilePostfix)

        // When no target exists yet, nothing is moved aside, and the later restore and delete are
        // skipped.
        if (targetFile.exists()) {
            if (!targetFile.rename(oldTargetFile)) {
                errorFinish(RsError("error", "Failed renaming old file"))
                return
            }
        }
        if (!tmpFile.rename(DirectoryPath(path))) {
            // The moved-aside old file goes back, so the target keeps its data.
            if (oldTargetFile.exists()) oldTargetFile.rename(targetFile)
            errorFinish(RsError("error", "Failed renaming new file"))
            return
        }

        // 3. remove the old file
        if (oldTargetFile.exists()) {
            oldTargetFile.delete()
        }
        info("saved binary file to " + path)
    }
}
