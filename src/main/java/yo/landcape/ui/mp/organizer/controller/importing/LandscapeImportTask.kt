/*
 * Background task that copies one landscape from a content uri into the app's storage. compute
 * returns the new file's uri, or null when nothing was saved. The target name comes from the
 * landscape's stored title when that title ends in .yla, and from the current time otherwise. With
 * SAF available the copy goes into the IMPORTED document directory; otherwise it is written as a
 * plain file under a disk storage directory. Every failure path calls reportError, and the input
 * stream is closed in the finally block.
 */
package yo.landcape.ui.mp.organizer.controller.importing

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.io.InputStream
import rs.core.Platform
import rs.core.RsError
import rs.core.info
import rs.core.file.FileSaver
import rs.core.locale.LocalizedStrings
import rs.core.task.BaseTask
import yo.landcape.ui.mp.organizer.viewmodel.repository.filestorage.LandscapeMigrationHelper
import yo.lib.mp.StorageHolder
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.storage.StorageInfoReader

class LandscapeImportTask(sourceUriString: String) : BaseTask() {
    private val sourceUri: Uri = Uri.parse(sourceUriString)
    private var resultUri: String? = null

    init {
        name = "LandscapeImportTask, url=$sourceUri"
    }

    private val context: Context get() = Platform.AppContext.getContext()

    /**
     * Null means no error and does nothing. Otherwise errorFinish runs later through
     * threadController, not inside doRun.
     */
    private fun reportError(error: RsError?) {
        if (error == null) return
        threadController.post {
            errorFinish(error)
        }
    }

    private fun performImport() {
        val scheme = sourceUri.scheme
        info(TAG, "performImport: $sourceUri")

        // Only content uris are accepted; any other scheme reports an error before a stream is
        // opened.
        if (ContentResolver.SCHEME_CONTENT != scheme) {
            reportError(RsError("error", "Unknown uri scheme $scheme"))
            return
        }

        // Declared outside the try so that the finally block can close the stream whichever branch
        // exits.
        var openedInput: InputStream? = null
        try {
            val input = context.contentResolver.openInputStream(sourceUri)
                ?: error("Required value was null.")
            openedInput = input
            val pathOrUri = sourceUri.toString()
            val landscapeInfo = StorageInfoReader.getInfoSafe(pathOrUri)
            // For example, a title "Forest.yla" gives the base "Forest", while a missing title, or
            // one such as "Forest", gives "land_<millis>".
            val baseName = if (landscapeInfo == null || landscapeInfo.title.isEmpty() || !landscapeInfo.title.endsWith(".yla")) {
                "land_${System.currentTimeMillis()}"
            } else {
                landscapeInfo.title.replace(".yla", "")
            }
            if (StorageHolder.isSafAvailable()) {
                val dir = YoStorage.landscapeStorage
                    .findOrCreateDir(LandscapeStorage.StorageDirType.IMPORTED)
                    ?: throw IOException("Unable to open imported directory")
                var fileName = "$baseName.yla"
                val file = dir.findFile(fileName)
                // A name clash appends the current milliseconds, so "Forest.yla" becomes
                // "Forest_<millis>.yla".
                if (file != null) {
                    fileName = "${baseName}_${System.currentTimeMillis()}.yla"
                }
                val landscapeFile = dir.createFile("application/yowindow", fileName)
                if (landscapeFile == null) {
                    val errorMessage = "Problem creating file $fileName in storage"
                    reportError(RsError("error", errorMessage))
                    return
                }
                val output = context.contentResolver.openOutputStream(landscapeFile.uri, "w")
                    ?: error("Required value was null.")
                FileSaver.copyStream(input, output)
                // resultUri is set only after the copy, so any earlier failure leaves compute
                // returning null.
                resultUri = landscapeFile.uri.toString()
            } else {
                val storageDir = Disk.getStorageDir(4)
                // The returned name is relative to storageDir; the parent directories of the
                // resulting file are created below before saving.
                val relativePath = LandscapeMigrationHelper.uniqueFileName(baseName, storageDir)

                val landscapeFile = File(storageDir.path, relativePath)
                landscapeFile.parentFile?.mkdirs()
                val dir = landscapeFile.parentFile ?: error("Required value was null.")
                val childName = landscapeFile.name
                val ok = FileSaver.saveStream(input, dir, childName)
                info(TAG, "performImport: ok=$ok, path=${landscapeFile.absolutePath}")
                if (!ok) {
                    val errorMessage = "Problem saving file path=${sourceUri.path}"
                    reportError(RsError("error", errorMessage))
                    return
                }
                // The non-SAF result is a file-scheme uri built from the absolute path.
                resultUri = "file://${landscapeFile.absolutePath}"
            }
        } catch (e: IOException) {
            e.printStackTrace()
            reportError(RsError("error", LocalizedStrings.translate("Error"), e.message))
            return
        } catch (e: SecurityException) {
            e.printStackTrace()
            val errorMessage = "Permission denied\nurl=$sourceUri"
            reportError(RsError("error", errorMessage))
            return
        } finally {
            try {
                openedInput?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // Reached only on success, where passing null reports nothing.
        reportError(null)
    }

    override fun doRun() {
        performImport()
    }

    override fun compute(): String? = resultUri

    companion object {
        private const val TAG = "LandscapeImportTask"
    }
}
