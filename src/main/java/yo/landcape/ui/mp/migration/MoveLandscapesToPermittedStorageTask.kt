package yo.landcape.ui.mp.migration

import androidx.documentfile.provider.DocumentFile
import rs.core.App
import rs.core.CoreConfig
import rs.core.Platform
import rs.core.file.DirectoryPath
import rs.core.file.FileLookup
import rs.core.file.FileSaver
import rs.core.log
import rs.core.severe
import rs.core.task.CoroutineTask
import rs.core.task.TaskEvent
import yo.core.options.PrefsStore
import yo.lib.mp.PermissionType
import yo.lib.mp.StorageHolder
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.lib.util.DocumentFileUtil
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Runs doRun as a coroutine on the app dispatcher; doFinish then reads the movedLandscapes map
 * that doRun filled.
 */
class MoveLandscapesToPermittedStorageTask: CoroutineTask(App.getDispatcher()) {
    /*key - source file url, value - moved landscape*/
    private val movedLandscapes: MutableMap<String, MovedLandscape> = mutableMapOf()
    private val replacer = LandscapeIdReplacer()

    private fun containsLandscape(landscapeId: String) = movedLandscapes.containsKey(landscapeId)
    /**
     * Throws if the id is not in the map; it is only passed as the replace function, which
     * LandscapeIdReplacer calls after containsLandscape returned true for the same id.
     */
    private fun getLandscapeTargetUri(landscapeId: String) = checkNotNull(movedLandscapes.get(landscapeId)).targetFile.uri.toString()

    /**
     * Returns the live map, not a copy, so callers see later changes and can alter it.
     */
    fun getMovedLandscapes() = movedLandscapes

    private fun getContext() = Platform.AppContext.getContext()

    /**
     * Only direct children of sourceParent are looked at; a null listing leaves nothing to move,
     * and files of other kinds stay in place.
     */
    private fun moveFiles(sourceParent: File, targetParent: DocumentFile) {
        log(TAG, "MoveLandscapesToPermittedStorageTask.moveFiles()...")

        val files = sourceParent.listFiles()
        if (files == null) return

        for (sourceFile in files) {
            log(TAG, "sourceFile: ${sourceFile.absolutePath}")
            if (sourceFile.isDirectory && FileLookup.findChildFile(sourceFile, "landscape.ywlj") != null) {
                val landscapeCopied = copyLandscapeDir(sourceFile, targetParent)
                if (landscapeCopied) {
                    sourceFile.deleteRecursively()
                }
            } else if (sourceFile.name.endsWith("yla")) {
                val landscapeCopied = copyLandscapeFile(sourceFile, targetParent)
                if (landscapeCopied) {
                    sourceFile.delete()
                }
            }
        }
    }

    /**
     * Returns false when the folder listing is null or an IOException was logged, true otherwise;
     * in debug builds an IOException is rethrown as an Error instead.
     */
    private fun copyLandscapeDir(file: File,
                                 landscapeStorageParentDir: DocumentFile): Boolean {
        log(TAG, "doRun: copying ${file.absolutePath}")
        /*avoid conflicts*/
        val landscapeDir =
                if (DocumentFileUtil.findChildOrDirectory(landscapeStorageParentDir, file.name) != null)
                    // On a name clash, for example when the target already holds "beach", the copy
                    // goes into "moved_" plus the current time in milliseconds, leaving the
                    // existing folder untouched.
                    checkNotNull(landscapeStorageParentDir.createDirectory("moved_${System.currentTimeMillis()}"))
                else
                    checkNotNull(landscapeStorageParentDir.createDirectory(file.name))

        log(TAG, "landscapeDir: ${landscapeDir.uri}")
        try {
            val sourceFilesArray = file.listFiles()
            if (sourceFilesArray == null) {
                return false
            }
            var copied = false
            for (sourceFile in sourceFilesArray) {
                log(TAG, "doRun: copying file ${sourceFile.absolutePath}")

                /*if mime type known, save supported files from the landscape*/
                val mimeType = if (sourceFile.name.endsWith("ywlj")) {
                    "application/yowindow"
                } else if (sourceFile.name.endsWith("photo.jpg")) {
                    "image/jpeg"
                } else if (sourceFile.name.endsWith("mask.png")) {
                    "image/png"
                } else null

                // Files with other endings are skipped, so only the ywlj document, the photo and
                // the mask are copied with the landscape.
                if (mimeType != null) {
                    val copyFile = landscapeDir.createFile(mimeType, sourceFile.name)
                    if (copyFile != null) {
                        val targetOutputStream = checkNotNull(getContext()
                                .contentResolver
                                .openOutputStream(copyFile.uri))
                        FileSaver.copy(FileInputStream(sourceFile), targetOutputStream)
                        copied = true
                        log(TAG, "doRun: copied file ${sourceFile.absolutePath}")
                    }
                }
            }
            // Only a folder with at least one copied file is recorded for the id replacement.
            if (copied) {
                log(TAG, "doRun: copied ${file.absolutePath}")
                val movedLandscape = MovedLandscape(file, landscapeDir)
                movedLandscapes[movedLandscape.getSourceUri()] = movedLandscape
            }
            return true
        } catch (e: IOException) {
            if (CoreConfig.debug) {
                throw Error(e)
            } else {
                severe(e)
            }
        }

        return false
    }

    /**
     * Same result rules as copyLandscapeDir; on a name clash the new document is named by the
     * current time in milliseconds plus ".yla".
     */
    private fun copyLandscapeFile(file: File, landscapeStorageParentDir: DocumentFile): Boolean {
        log(TAG, "doRun: copying ${file.absolutePath}")

        val landscapeDocument =
                if (DocumentFileUtil.findChildOrFile(landscapeStorageParentDir, file.name) != null)
                    checkNotNull(landscapeStorageParentDir.createFile("application/yowindow", "${System.currentTimeMillis()}.yla"))
                else
                    checkNotNull(landscapeStorageParentDir.createFile("application/yowindow", file.name))

        log(TAG, "targetDocument: ${landscapeDocument.uri}")
        try {
            val targetOutputStream = checkNotNull(getContext()
                    .contentResolver
                    .openOutputStream(landscapeDocument.uri))
            FileSaver.copy(FileInputStream(file), targetOutputStream)
            val movedLandscape = MovedLandscape(file, landscapeDocument)
            movedLandscapes[movedLandscape.getSourceUri()] = movedLandscape
            return true
        } catch (e: IOException) {
            if (CoreConfig.debug) {
                throw Error(e)
            } else {
                severe(e)
            }
        }
        return false
    }

    /**
     * When findOrCreateDir gives null for the storage type, this source is skipped entirely.
     */
    private fun moveLandscapesFrom(path: String, storageDirType: LandscapeStorage.StorageDirType) {
        val landscapeStorageParentDir = YoStorage.landscapeStorage.findOrCreateDir(storageDirType)
                ?: return
        moveFiles(File(path), landscapeStorageParentDir)
    }

    /**
     * The flag is set even when nothing moved, so the non-legacy sources are not tried again on
     * later runs.
     */
    override fun doFinish(e: TaskEvent) {
        PrefsStore.isLandscapeMovedToStorage = true

        if (movedLandscapes.isEmpty()) {
            return
        }

        replacer.replaceLandscapeIds({ containsLandscape(it)}, { getLandscapeTargetUri(it) })

        LandscapeStorageNotifier.INSTANCE.dispatchMajorChange()
    }

    override fun doRun() {
        log(TAG, "doRun")
        movedLandscapes.clear()

        // Legacy landscapes are moved on every run while they still exist, whatever the flag
        // checked below says.
        if (hasLegacyLandscapes()) {
            log(TAG, "moving authored landscapes from files to saf")
            moveLandscapesFrom(Disk.getStorageDirPath(6), LandscapeStorage.StorageDirType.MY)
        }

        if (!PrefsStore.isLandscapeMovedToStorage) {
            moveLandscapesFrom(Disk.getStorageDirPath(1), LandscapeStorage.StorageDirType.MY)
            moveLandscapesFrom(Disk.getStorageDirPath(4), LandscapeStorage.StorageDirType.IMPORTED)
        }
    }

    /**
     * Pairs a source file with the DocumentFile it was copied to; targetFile is mutable and
     * exposed to Java as a plain field.
     */
    class MovedLandscape(private val sourceFile: File, @JvmField var targetFile: DocumentFile) {

        fun getSourceUri() = "file://${sourceFile.absolutePath}"
    }

    companion object {
        private const val TAG = "AuthorLandscape.MoveLandscapesToPermittedStorageTask"

        /**
         * Groups as initialized && ((granted && !moved) || legacy): storage must be initialized,
         * and then either storage permission is granted and the move was never done, or legacy
         * landscapes still exist.
         */
        @JvmStatic
        fun isMigrationNeeded() = YoStorage.landscapeStorage.isInitialized() && (StorageHolder.permissions.isGranted(PermissionType.STORAGE) && !PrefsStore.isLandscapeMovedToStorage || hasLegacyLandscapes())

        /** The same check as isMigrationNeeded, under the name the organizer uses. */
        @JvmStatic
        fun isNeeded() = isMigrationNeeded()

        /**
         * Looks only at direct children of the legacy directory and returns true at the first
         * folder holding landscape.ywlj or the first name ending in yla.
         */
        fun hasLegacyLandscapes(): Boolean {
            val files =
                    DirectoryPath(Disk.getStorageDirPath(6)).listFiles(null)
            if (files != null) {
                for (file in files) {
                    // && binds tighter than ||, so a name ending in yla counts whether or not it
                    // is a directory.
                    if (file.isDirectory() && DirectoryPath(file.path, "landscape.ywlj").exists() || file.name.endsWith("yla")) {
                        return true
                    }
                }
            }
            return false
        }
    }
}
