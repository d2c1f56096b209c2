/*
 * Reads a whole file into the task's data. The path can take four forms: a plain file, an assets
 * path, a zip entry written as archive:entry, or a zip entry inside assets. Any IOException,
 * including a missing entry, is logged and finishes the task with a file-not-found error.
 */
package rs.lib.mp.file

import rs.core.AppContext
import rs.core.RsError
import rs.core.file.DirectoryPath
import rs.core.locale.LocalizedStrings
import rs.core.severe
import java.io.FileInputStream
import java.io.IOException

class FileReadTask(private val path: String): FileBytesTask() {
    override fun doRun() {
        val bytes: ByteArray?
        try {
            val hasAssetsPrefix = path.startsWith("assets://");
            if (hasAssetsPrefix) {
                val assetsLocalPath = path.substring("assets://".length)
                // support assets directory as zip file
                val parts = assetsLocalPath.split(":")
                if (parts.size == 2) {
                    bytes = ZipUtils.extractEntryBytes(DirectoryPath("assets://" + parts[0]), parts[1])
                } else {
                    val inputStream = AppContext.getContext().getAssets().open(assetsLocalPath)
                    bytes = inputStream.use { it.readBytes() }
                }
            } else {
                // "archive:entry" reads one entry of a zip file, as for assets.
                val parts = path.split(":")
                bytes = if (parts.size == 2) ZipUtils.extractEntryBytes(DirectoryPath(parts[0]), parts[1])
                else FileInputStream(path).use { it.readBytes() }
            }
            // A null result from ZipUtils, meaning the entry is missing or unreadable, becomes an
            // IOException so it takes the same error path.
            setData(bytes ?: throw IOException(path))
        } catch (e: IOException) {
            severe("File not found \"" + path + "\"")
            errorFinish(RsError("error", LocalizedStrings.translate("Error"), "File not found \"" + path + "\""))
        }
    }
}
