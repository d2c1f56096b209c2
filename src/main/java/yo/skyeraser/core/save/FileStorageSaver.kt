/*
 * Saves an edited photo landscape as a file in a directory chosen by dir type. The content is
 * written to a temp file, the current file is renamed to "<path>.old", the temp is moved onto the
 * target name, and the .old copy is deleted. The current file comes from the source landscape's
 * localPath, or else this landscape's, and is resolved once. The target name comes from the custom
 * name or the current file's name. If the target is taken or the move fails, the backup is renamed
 * back. On success save returns the target's absolute path and sets isSuccess; on failure it
 * returns null.
 */
package yo.skyeraser.core.save

import android.os.Build
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import rs.core.CoreConfig
import rs.core.log
import rs.core.service.CrashReporter
import yo.lib.util.stream.BitmapStreamSource
import yo.lib.util.stream.ByteArrayStreamSource
import yo.lib.util.stream.StreamSource
import yo.lib.util.stream.TransparentPngStream
import yo.lib.util.stream.UriStreamSource
import yo.lib.util.stream.ZipEntryStreamSource
import yo.skyeraser.mp.core.PhotoData
import yo.skyeraser.mp.core.PhotoLandscapeHelper
import yo.skyeraser.mp.util.Logger

class FileStorageSaver(private var myDirType: Int, private val photoData: PhotoData, customLandscapeName: String?)
    : StorageSaver(checkNotNull(photoData.landscapeInfo), "FileStorageSaver", customLandscapeName) {

    /**
     * Null means there is no existing file: nothing is backed up and getTargetFile then needs a
     * custom name.
     */
    private val currentFile: File?
            by lazy {
                var path = photoData.source?.landscapeInfo?.localPath
                if (path == null) {
                    path = landscape.localPath
                }
                if (path != null) File(path) else null
            }

    private val oldFile: File? by lazy { currentFile?.let { File(it.absolutePath + ".old") } }

    /**
     * Returns true when there is no current file, and false only when the rename to .old fails,
     * which makes save return null.
     */
    private fun backupCurrentFile(): Boolean {
        val f = currentFile ?: return true
        val currentFile = File(f.absolutePath)
        val oldFile = oldFile ?: return false
        Logger.debug(TAG, "backupCurrentLandscapeFile: ${oldFile.absolutePath}")
        if (!currentFile.renameTo(oldFile)) {
            Logger.debug(TAG, "save: Can't save old file: " + getTargetFile())
            return false
        }
        return true
    }

    /**
     * Renames .old back only if it exists and the current path is free, so a file already back in
     * place is never overwritten.
     */
    private fun restoreBackupFile() {
        val f = currentFile ?: return
        val oldFile = oldFile ?: return
        if (oldFile.exists() && !f.exists() && !oldFile.renameTo(f)) {
            Logger.error(TAG, "save: Can't restore old file")
        }
    }

    /**
     * The temp file reuses the target's name in dir type 5. A stale one is deleted first, and
     * check throws if that delete fails.
     */
    private val tempFile: File by lazy {
        val tempName = getTargetFile().name
        val tempFile = landscapeHelper.getFile(tempName, 5)
        if (tempFile.exists()) {
            Logger.debug(TAG, "save: removing previous temp file")
            check(tempFile.delete())
        }
        tempFile
    }

    private fun openPhotoStream(): StreamSource {
        // uri is required here even when the zip branch is taken.
        val uri = checkNotNull(photoData.uri)
        if (photoData.isDocumentBased) {
            return UriStreamSource(context, uri)
        }
        else {
            // The current file is read as a zip whose photo.jpg entry holds the original photo.
            // This happens before backupCurrentFile renames it.
            val oldFile = currentFile ?: throw IOException("Failed to open old file")
            val path = oldFile.absolutePath
            val zipFile = ZipFile(path)
            val entry = zipFile.getEntry("photo.jpg")
            return ZipEntryStreamSource(entry, zipFile)
        }
    }

    /**
     * Recomputed on each call. For example, with no custom name, a current file named "x" and dir
     * type 1, the target is "x" in dir type 1's directory, which can be the current file's own
     * path.
     */
    private fun getTargetFile(): File {
        val fileName =
            customLandscapeName?.let { PhotoLandscapeHelper.toLandscapeFileName(it) } ?: checkNotNull(currentFile?.name)
        return landscapeHelper.getFile(fileName, myDirType)
    }

    private fun deleteThumbnail() {
        val oldFile = currentFile ?: return
        // Removes the thumbnail stored as "<current name>.thumb_new2" in dir type 3 so no
        // thumbnail of the old content remains under that name.
        val shadowThumbFile = File(landscapeHelper.getDirectoryPath(3), oldFile.name + ".thumb_new2")
        if (shadowThumbFile.exists()) {
            Logger.debug(TAG, "save: deleting thumb %s", shadowThumbFile.absolutePath)
            if (!shadowThumbFile.delete()) Logger.debug(TAG, "save: Can't delete existing thumbnail!")
        }
    }

    override fun save(): String? {
        Logger.debug(TAG, "save")
        try {
            val targetFile = getTargetFile()
            checkNotNull(targetFile.parentFile).mkdirs()
            deleteThumbnail()
            checkNotNull(tempFile.parentFile).mkdirs()
            val photoStream = photoData.bytes?.let { ByteArrayStreamSource(it) } ?: openPhotoStream()
            Logger.debug(TAG, "save: writing to %s", tempFile.absolutePath)
            Logger.debug(TAG, "save: using photo bytes stream $photoStream")
            val thumbnailStream  = photoData.mask?.let { BitmapStreamSource(it) } ?:
            checkNotNull(photoData.photo).let { TransparentPngStream(it.width, it.height) }
            // The whole new content is written to the temp file before the current file is
            // touched.
            val outputStream = tempFile.outputStream()
            writeStreams(outputStream, photoStream, thumbnailStream)

            if (!backupCurrentFile()) return null

            val targetFile1 = getTargetFile()
            // Checked after the backup. When the target and current paths match, the rename has
            // freed the name, so a file found here is a different one, and the backup is restored
            // before failing.
            if (targetFile1.exists()) {
                Logger.debug(TAG, "save: file " + targetFile1.name + " already exists")
                restoreBackupFile()
                throw IOException("File " + targetFile1.absolutePath + " already exists")
            }
            Logger.debug(TAG, "save: renaming temp file to ${targetFile1.absolutePath}")
            // API 26 and above use Files.move with REPLACE_EXISTING, and older versions use
            // File.renameTo. Either failure restores the backup and returns null without reaching
            // the catch.
            if (Build.VERSION.SDK_INT >= 26) {
                try {
                    val p = Files.move(
                        tempFile.toPath(),
                        targetFile1.toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                    )
                    log("result path: $p")
                }
                catch (t: IOException) {
                    Logger.error(TAG, "save: moving temp new file to gallery FAILED!")
                    restoreBackupFile()
                    return null
                }
            }
            else {
                if (!tempFile.renameTo(getTargetFile())) {
                    Logger.error(TAG, "save: moving temp new file to gallery FAILED!")
                    restoreBackupFile()
                    return null
                }
            }
            // oldFile is non-null whenever currentFile was, so this removes the .old backup. With
            // no current file nothing is deleted.
            oldFile?.let {
                Logger.debug(TAG, "save: removing previous file")
                it.delete()
            }

            if (shouldUpdateLandscape()) {
                updateLandscapeUri(checkNotNull(photoData.uri))
            }

            isSuccess = true
            return getTargetFile().absolutePath
        }
        catch (t: Exception) {
            Logger.debug(TAG, "save: error - %s", t.message)
            t.printStackTrace()
            if (!CoreConfig.debug) {
                CrashReporter.setString("photoData", photoData.toString())
                CrashReporter.recordException(t)
            }
            if (CoreConfig.debug) throw Error(t)
            return null
        }
    }

    companion object {
        private const val TAG = "FileStorageSaver"
    }
}
