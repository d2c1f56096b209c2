/*
 * Hands out disk-backed text load and save tasks for a path.
 */
package rs.core.file

object FileTaskFactory {

    fun createLoadTask(path: String): TextFileTask {
        return TextDiskLoadTask(path)
    }

    fun createSaveTask(path: String, text: String): SaveTask {
        return TextDiskSaveTask(path, text)
    }
}
