/*
 * Writes an edited photo landscape as a document in the SAF "my" directory. The photo and mask
 * streams go into a newly created temp document. The existing document is renamed aside, the temp
 * is renamed to the final name, and then the renamed-aside document is deleted. The directory,
 * temp document, name and backup file are lazy: each is resolved once, on first use inside save,
 * and shared by the later steps, and resolving the name may itself look up the current document.
 * save returns null in every case, so success is signalled only through isSuccess.
 */
package yo.skyeraser.core.save

import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile
import rs.core.CoreConfig
import rs.core.file.FileSaver
import rs.core.service.CrashReporter
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.lib.util.stream.BitmapStreamSource
import yo.lib.util.stream.ByteArrayStreamSource
import yo.lib.util.stream.StreamSource
import yo.lib.util.stream.TransparentPngStream
import yo.lib.util.stream.UriStreamSource
import yo.lib.util.stream.ZipEntryStreamSource
import yo.skyeraser.mp.core.PhotoData
import yo.skyeraser.mp.core.PhotoLandscapeHelper
import yo.skyeraser.mp.util.Logger

class DocumentStorageSaver(private val myPhotoData: PhotoData, customLandscapeName: String?)
    : StorageSaver(checkNotNull(myPhotoData.landscapeInfo), "DocumentStorageSaver", customLandscapeName) {

    private var myPreviousDocument: DocumentFile? = null
    /**
     * Reached only through openPhotoStream when photoData has no bytes and is not document based.
     * It copies the document at documentUri into a local file so that its photo.jpg zip entry can
     * be read.
     */
    private val myBackupFile: File by lazy { backupPreviousDocument(this) }
    private val myMyDirectory: DocumentFile by lazy { findMyDirectory() }
    private val myTempDocument: DocumentFile by lazy { createTempDocument(this) }
    /**
     * A custom name is converted with toLandscapeFileName. Otherwise the current document's own
     * name is reused, and resolution fails with IllegalStateException if no current document is
     * found.
     */
    private val myName: String by lazy { resolveLandscapeName(customLandscapeName, this) }

    /**
     * Moves the existing document aside as "<name>.<millis>" so the temp can take its name, and
     * remembers it so save can delete it afterwards. Returns false without renaming when no
     * current document is found.
     */
    private fun renameCurrentDocument(): Boolean {
        val doc = findCurrentDocument() ?: return false
        val name = doc.name ?: return false
        myPreviousDocument = doc
        val oldName = name + "." + System.currentTimeMillis()
        Logger.debug(TAG, "renameCurrentDocument: -> %s", oldName)
        return doc.renameTo(oldName)
    }

    /**
     * If a file with the final name still exists, it is renamed aside and deleted only after the
     * temp has taken the name. Each check throws IllegalStateException on a failed rename, and
     * save catches it.
     */
    private fun renameTempToCurrent() {
        val name = myName
        val exists = myMyDirectory.findFile(name)
        if (exists != null) {
            Logger.debug(TAG, "renameTempDocumentToCurrent: $name file already exists")
            check(exists.renameTo(name + "." + System.currentTimeMillis()))
            check(myTempDocument.renameTo(name))
            exists.delete()
        }
        else {
            check(myTempDocument.renameTo(name))
        }
        Logger.info(TAG, "renameTempDocumentToCurrent: -> ${myTempDocument.uri}")
        // The uri is read after the rename and stored on photoData for later saves.
        myPhotoData.documentUri = myTempDocument.uri
    }

    private fun findMyDirectory(): DocumentFile {
        return YoStorage.landscapeStorage.findOrCreateDir(LandscapeStorage.StorageDirType.MY)
            ?: throw IOException("Unable to open my directory")
    }

    private fun openPhotoStream(): StreamSource {
        // Document-based photos are read straight from their uri. Otherwise the photo is the
        // photo.jpg entry inside the backed-up copy of the existing document, opened as a zip.
        if (myPhotoData.isDocumentBased) {
            val uri = checkNotNull(myPhotoData.uri)
            return UriStreamSource(context, uri)
        }
        else {
            val path = myBackupFile.absolutePath
            val zipFile = ZipFile(path)
            val entry = zipFile.getEntry("photo.jpg")
            return ZipEntryStreamSource(entry, zipFile)
        }
    }

    private fun findCurrentDocument(): DocumentFile? {
        // A document-based photo with no source has no existing document in the my directory.
        if (myPhotoData.isDocumentBased && myPhotoData.source == null) {
            return null
        }
        // The source's document uri takes precedence over photoData's own. The lookup in the my
        // directory is by display name, so it returns null when no file of that name is there.
        val previousUri = myPhotoData.source?.documentUri ?: myPhotoData.documentUri
        val doc = DocumentFile.fromSingleUri(context, checkNotNull(previousUri)) ?: throw IOException("Failed to open document")
        val name = doc.name ?: throw IOException("Failed get document name")
        return myMyDirectory.findFile(name)
    }

    override fun save(): String? {
        Logger.info(TAG, "save: customLandscapeName=$customLandscapeName")
        try {
            Logger.info(TAG, "save: writing to %s", myTempDocument.uri)
            val outputStream =
                context.contentResolver.openOutputStream(myTempDocument.uri)
                    ?: throw IOException("Failed to open OutputStream")
            outputStream.use {
                // Raw bytes take precedence over reopening the original photo. With no mask, a
                // transparent PNG the size of the photo is written instead, which requires photo
                // to be non-null.
                val photoStream = myPhotoData.bytes?.let { ByteArrayStreamSource(it) } ?: openPhotoStream()
                Logger.debug(TAG, "save: using photo bytes stream $photoStream")
                val thumbnailStream  = myPhotoData.mask?.let { BitmapStreamSource(it) } ?:
                    checkNotNull(myPhotoData.photo).let { TransparentPngStream(it.width, it.height) }
                writeStreams(outputStream, photoStream, thumbnailStream)
                outputStream.flush()
            }
            // The temp document is complete before the current one is renamed aside, and the
            // previous document is deleted only after the temp holds the final name.
            renameCurrentDocument()
            renameTempToCurrent()
            myPreviousDocument?.let { previousDocument ->
                Logger.debug(TAG, "save: removing previous file " + previousDocument.name)
                previousDocument.delete()
                myPreviousDocument = null
            }
            if (shouldUpdateLandscape()) {
                // photoData.uri must be non-null whenever the base class asks for a landscape
                // update.
                updateLandscapeUri(checkNotNull(myPhotoData.uri))
            }
            isSuccess = true
            return null
        }
        catch (err: Exception) {
            Logger.debug(TAG, "save: error - ${err.message}")
            err.printStackTrace()
            val t2 = RuntimeException("Error saving landscape", err)
            if (!CoreConfig.debug) {
                CrashReporter.setString("photoData", myPhotoData.toString())
                CrashReporter.recordException(t2)
            }
            if (CoreConfig.debug) throw Error(t2)
        }
        return null
    }

    companion object {
        private fun backupPreviousDocument(self: DocumentStorageSaver): File {
            val tempName = self.myName
            // Uses the same dir type 5 location as FileStorageSaver's temp files. The file is
            // deleted first so the copy starts from empty.
            val file = self.landscapeHelper.getFile(tempName, 5);
            file.parentFile?.mkdirs()
            file.delete()
            FileOutputStream(file).use { outputStream ->
                val input = checkNotNull(self.myPhotoData.documentUri)
                val fd = self.context.contentResolver.openFileDescriptor(input, "r")
                    ?: throw IOException("Failed to open FD")
                fd.use {
                    FileInputStream(fd.getFileDescriptor()).use { inputStream ->
                        Logger.debug(TAG, "backupPreviousDocument: to %s", file.getAbsolutePath())
                        FileSaver.copy(inputStream, outputStream)
                    }
                }
            }
            return file
        }

        private fun resolveLandscapeName(landscapeName: String?, self: DocumentStorageSaver): String {
            return landscapeName?.let { PhotoLandscapeHelper.toLandscapeFileName(it) }
                ?: checkNotNull(self.findCurrentDocument()?.name)
        }

        private fun createTempDocument(self: DocumentStorageSaver): DocumentFile {
            val tempName = self.myName
            // A name such as "<millis>_<name>" keeps the temp apart from the final document. A
            // leftover document with exactly that name is removed before a new one is created with
            // MIME type application/yowindow.
            val name = "" + System.currentTimeMillis().toString() + "_" + tempName
            var tempDocument = self.myMyDirectory.findFile(name)
            if (tempDocument != null) {
                tempDocument.delete()
            }
            tempDocument = self.myMyDirectory.createFile("application/yowindow", name)
                ?: throw IOException(
                    "Failed to create document $name"
                )
            return tempDocument
        }

        private const val TAG = "DocumentStorageSaver"
    }
}
