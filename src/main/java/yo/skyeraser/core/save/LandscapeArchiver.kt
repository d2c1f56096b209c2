package yo.skyeraser.core.save

import android.net.Uri
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import rs.lib.RsSystemContext
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.skyeraser.mp.core.PhotoLandscapeHelper

/**
 * Packs a landscape kept as a folder (its manifest, photo and mask) into one .yla archive in the
 * temp directory, so it can be handed on as a single file.
 */
class LandscapeArchiver(private val landscapeInfo: LandscapeInfo) {
    private var archiveFile: File? = null

    fun getArchiveFile(): File? = archiveFile

    fun save() {
        val uri = Uri.parse(landscapeInfo.id)
        val helper = PhotoLandscapeHelper(RsSystemContext.getInstance().appContext)
        val name = landscapeInfo.manifest.name ?: uri.lastPathSegment ?: "landscape"
        val file = helper.getFile(PhotoLandscapeHelper.toLandscapeFileName(name), 5)
        file.parentFile?.mkdirs()
        ZipOutputStream(file.outputStream()).use { zip ->
            for (entry in listOf(StorageSaver.MANIFEST, StorageSaver.PHOTO, StorageSaver.MASK)) {
                val input = PhotoLandscapeHelper.openLandscapeStream(uri, entry).openStream() ?: continue
                zip.putNextEntry(ZipEntry(entry))
                input.use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        archiveFile = file
    }
}
