package rs.core.file

import android.os.Environment
import java.io.File
import java.io.IOException
import java.io.InputStream
import rs.core.Platform
import rs.core.severe

/** The app's private files directory. */
object FilePaths {
    @JvmStatic fun getRootDirectory(): String = Platform.getContext().filesDir.absolutePath
}

object YoFile {
    @JvmStatic fun dataDir(): String = FilePaths.getRootDirectory()
}

/** The shared storage that the user sees, where the YoWindow folders stand. */
object FileRoots {
    @JvmStatic fun getRootPath(): String = Environment.getExternalStorageDirectory().absolutePath
}

/** Where downloads are kept: the private files directory, else the app's external files. */
object StorageDirs {
    @JvmStatic fun getBaseDir(): String = FilePaths.getRootDirectory()
    @JvmStatic fun getFallbackDir(): String? = Platform.getContext().getExternalFilesDir(null)?.absolutePath
}

/** The file that stands for a url ("assets://a/b.jpg") under the private files directory. */
object LocalFiles {
    @JvmStatic fun getLocalPath(url: String): String = FilePaths.getRootDirectory() + "/" + url.substringAfter("://")
}

object FileText {
    /** Null when the file cannot be read. */
    @JvmStatic fun readText(path: String): String? = FileSaver.readText(File(path))
}

object FileUtils {
    @JvmStatic fun readBytes(stream: InputStream): ByteArray = FileSaver.readBytes(stream)
}

object FileUtil {
    @JvmStatic fun isImageMimeType(mime: String?): Boolean = FileSaver.isImageMime(mime)

    /** A uri whose path ends with an image extension. */
    @JvmStatic
    fun isImageUri(uri: android.net.Uri?): Boolean {
        val ext = uri?.lastPathSegment?.substringAfterLast('.', "")?.lowercase() ?: return false
        return ext in setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic")
    }
}

object FileBytesWriter {
    /** Writes the bytes to the file at path, replacing it; false on failure. */
    @JvmStatic
    fun writeBytes(path: String, data: ByteArray): Boolean = try {
        File(path).writeBytes(data)
        true
    } catch (e: IOException) {
        severe("FileBytesWriter.writeBytes(), $e")
        false
    }
}
