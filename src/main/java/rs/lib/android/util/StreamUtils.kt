package rs.lib.android.util

import java.io.Closeable
import java.io.File
import java.io.IOException

object StreamUtils {
    /** Closes [c], if any, and ignores a failure to close it. */
    @JvmStatic
    fun closeQuietly(c: Closeable?) {
        try {
            c?.close()
        } catch (e: IOException) {
        }
    }

    @JvmStatic
    fun closeSilently(c: Closeable?) = closeQuietly(c)

    @JvmStatic
    fun close(c: Closeable?) = closeQuietly(c)

    /** Deletes [dir] with everything under it; false when something stayed. */
    @JvmStatic
    fun deleteRecursive(dir: File): Boolean = dir.deleteRecursively()
}
