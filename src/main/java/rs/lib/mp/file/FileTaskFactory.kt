/*
 * Builds file tasks: a reader that yields bytes and a writer that replaces a file through a temp
 * file.
 */
package rs.lib.mp.file

object FileTaskFactory {
    fun createReadTask(path: String): FileBytesTask {
        return FileReadTask(path)
    }

    fun createWriteTask(path: String, data: ByteArray): BinaryTask {
        return FileWriteTask(path, data)
    }
}
