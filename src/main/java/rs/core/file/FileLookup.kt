/*
 * Finds a direct child of a directory by exact, case-sensitive name and returns its full path, or
 * null; FileLookup exposes the same as a static call.
 */
package rs.core.file

import java.io.File

fun File.findChildFile(fileName: String): DirectoryPath? {
    // list() returns null when the File is not a directory or cannot be read, which leads to the
    // null result.
    val files = list()
    if (files != null) {
        var found: String? = null
        for (f in files) {
            if (f == fileName) {
                found = f
                break
            }
        }
        found?.let {
            val fullPath = absolutePath + DirectoryPath.separator() + it
            return DirectoryPath(fullPath)
        }
    }
    return null
}

object FileLookup {
    @JvmStatic fun findChildFile(dir: File, fileName: String): DirectoryPath? = dir.findChildFile(fileName)
}
