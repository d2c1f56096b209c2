package yo.skyeraser.core.save

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import rs.lib.RsSystemContext
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.util.stream.StreamSource
import yo.skyeraser.mp.core.PhotoLandscapeHelper
import yo.skyeraser.mp.util.Logger

/**
 * Writes a photo landscape as one .yla archive: its manifest (landscape.ywlj), the photo
 * (photo.jpg) and the sky mask (mask.png). Subclasses choose where the archive goes.
 */
abstract class StorageSaver(
    protected val landscape: LandscapeInfo,
    private val tag: String,
    protected val customLandscapeName: String?,
) : SaveBase() {
    protected val context: Context = RsSystemContext.getInstance().appContext
    protected val landscapeHelper = PhotoLandscapeHelper(context)
    var isSuccess = false
        protected set
    private var useAlternate = false

    /** Returns the saved file's path, or null when there is none (see isSuccess). */
    abstract fun save(): String?

    /** With the alternate mode (the source photo is to be removed) the saved landscape replaces its source. */
    fun setUseAlternate(value: Boolean) {
        useAlternate = value
    }

    protected fun shouldUpdateLandscape(): Boolean = useAlternate

    /** The landscape now holds the photo: the source photo at [uri] is removed. */
    protected fun updateLandscapeUri(uri: Uri) {
        Logger.debug(tag, "updateLandscapeUri: removing source %s", uri)
        if (uri.scheme == "file") {
            File(checkNotNull(uri.path)).delete()
        } else {
            DocumentFile.fromSingleUri(context, uri)?.delete()
        }
    }

    @Throws(IOException::class)
    protected fun writeStreams(out: OutputStream, photo: StreamSource, mask: StreamSource) {
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry(MANIFEST))
            zip.write(landscape.manifest.serializeToString().toByteArray())
            zip.closeEntry()
            for ((name, source) in listOf(PHOTO to photo, MASK to mask)) {
                val input = source.openStream() ?: throw IOException("Can't open $name")
                zip.putNextEntry(ZipEntry(name))
                input.use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    companion object {
        const val MANIFEST = "landscape.ywlj"
        const val PHOTO = "photo.jpg"
        const val MASK = "mask.png"
    }
}
