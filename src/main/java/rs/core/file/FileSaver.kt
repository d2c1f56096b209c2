package rs.core.file

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import rs.core.severe

/**
 * Reads and writes whole files and streams.
 */
object FileSaver {
    /** Null when the file cannot be read. */
    @JvmStatic
    fun readText(file: File): String? = try {
        file.readText()
    } catch (e: IOException) {
        severe("FileSaver.readText(), $e")
        null
    }

    /** Reads to the end of the stream as UTF-8; the stream stays open. */
    @JvmStatic
    fun readText(stream: InputStream): String = String(stream.readBytes())

    @JvmStatic
    fun readBytes(stream: InputStream): ByteArray = stream.readBytes()

    /** Copies to the end of input, then closes both streams. */
    @JvmStatic
    fun copy(input: InputStream, output: OutputStream) {
        input.use { i -> output.use { o -> i.copyTo(o) } }
    }

    @JvmStatic
    fun copyStream(input: InputStream, output: OutputStream) = copy(input, output)

    /** Writes the stream into dir/name, making dir; false on failure. */
    @JvmStatic
    fun save(input: InputStream, dir: File, name: String): Boolean = try {
        dir.mkdirs()
        input.use { copy(it, FileOutputStream(File(dir, name))) }
        true
    } catch (e: IOException) {
        severe("FileSaver.save(), $e")
        false
    }

    @JvmStatic
    fun saveStream(input: InputStream, dir: File, name: String): Boolean = save(input, dir, name)

    /**
     * Copies the files at the relative paths from srcDir to dstDir, making the directories; false
     * when one fails.
     */
    @JvmStatic
    fun copyFiles(srcDir: File, dstDir: File, relativePaths: List<String>): Boolean {
        for (path in relativePaths) {
            val target = File(dstDir, path)
            target.parentFile?.mkdirs()
            val input = try {
                File(srcDir, path).inputStream()
            } catch (e: IOException) {
                severe("FileSaver.copyFiles(), $e")
                return false
            }
            if (!save(input, checkNotNull(target.parentFile), target.name)) return false
        }
        return true
    }

    /** A new empty file in the app's cache directory; null on failure. */
    @JvmStatic
    fun createTempFile(context: Context, prefix: String, suffix: String): File? = try {
        File.createTempFile(prefix, suffix, context.cacheDir)
    } catch (e: IOException) {
        severe("FileSaver.createTempFile(), $e")
        null
    }

    @JvmStatic
    fun isImageMime(mime: String?): Boolean = mime != null && mime.startsWith("image/")

    /** A file path or a file: url. */
    @JvmStatic
    fun isLocalFile(location: String): Boolean = location.startsWith("file://") || location.startsWith("/")
}
