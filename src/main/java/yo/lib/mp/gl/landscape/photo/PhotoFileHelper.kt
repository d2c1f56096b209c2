package yo.lib.mp.gl.landscape.photo

import java.io.File
import rs.core.RsError
import rs.core.service.CrashReporter
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Reads the files of a photo landscape (photo.jpg, mask.png, depth and parallax maps) from its
 * local folder; a landscape without one cannot be read.
 */
class PhotoFileHelper(info: LandscapeInfo) {
    private val dir: File

    init {
        val path = info.localPath ?: throw RsError("error", "Landscape has no local path, id=${info.id}")
        dir = File(path.removePrefix("file://"))
        if (!dir.isDirectory) throw RsError("error", "Landscape folder not found, path=$path")
    }

    fun exists(name: String): Boolean = File(dir, name).isFile

    /**
     * The file's bytes, null when the landscape has no such file (a photo without a mask).
     */
    fun read(name: String): ByteArray? {
        val file = File(dir, name)
        return if (file.isFile) file.readBytes() else null
    }

    /**
     * A file of this folder did not decode: the crash report names the folder.
     */
    fun onDecodeFailed() {
        CrashReporter.setString("landscapePath", dir.path)
    }

    /**
     * Nothing stays open between reads.
     */
    fun dispose() {
    }
}
