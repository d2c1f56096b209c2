/*
 * Finds landscape files under a user-chosen document tree and moves them into the app's landscape
 * storage. A breadth-first walk from the tree root looks for the app's own storage folder, matched
 * by uri, or a folder with a known name. Inside such a folder, .yla files are gathered from known
 * subfolders, and the walk stops once any are found. Each found file is copied into its target
 * storage directory, renamed if the name is taken, and its source is deleted after a successful
 * copy. Both loops poll the cancelled flag.
 */
package yo.landcape.ui.mp.organizer.controller.importing

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.IOException
import java.util.LinkedList
import rs.core.Platform
import rs.core.debug
import rs.core.file.FileSaver
import rs.core.info
import rs.core.service.CrashReporter
import rs.core.severe
import rs.lib.android.util.StreamUtils
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.lib.util.DocumentFileUtil

class LandscapeDirImportHelper {
    private var cancelled = false

    /**
     * targetDir holds a LandscapeStorage directory type value, which LandscapeStorage.fromString
     * turns back into a directory later.
     */
    class FoundLandscape(val file: DocumentFile, val targetDir: String)

    /**
     * Looks for a child of dir named extension and lists its .yla files, tagging every one as MY
     * whatever the subfolder. Returns true only if at least one file was added, and false when the
     * child is absent.
     */
    private fun collectLandscapes(
        dir: DocumentFile,
        extension: String,
        results: MutableList<FoundLandscape>
    ): Boolean {
        val targetDir = DocumentFileUtil.findChildOrDirectory(dir, extension) ?: return false
        val files = DocumentFileUtil.listFilesWithExtension(targetDir, "yla")
        for (file in files) {
            results.add(FoundLandscape(file, LandscapeStorage.StorageDirType.MY.value))
        }
        return files.isEmpty() == false
    }

    fun cancel() {
        info("LandscapeDirImportHelper", "cancel")
        cancelled = true
    }

    fun importLandscapes(uri: String): List<FoundLandscape> {
        // Once cancel has been called, this instance keeps returning an empty list.
        if (cancelled) return emptyList()
        cancelled = false

        val storage = YoStorage.landscapeStorage
        val foundLandscapes: MutableList<FoundLandscape> = arrayListOf()
        val context = Platform.AppContext.getContext()
        val rootDir = DocumentFile.fromTreeUri(context, Uri.parse(uri)) ?: return emptyList()

        // Queue for the breadth-first walk: new subdirectories go to the end and pop takes from
        // the front.
        val dirsToCheck = LinkedList<DocumentFile>()
        dirsToCheck.add(rootDir)

        val myDir = storage.findOrCreateDir(LandscapeStorage.StorageDirType.YOWINDOW) ?: return emptyList()
        var count = 0
        var done = false
        while (dirsToCheck.isNotEmpty() && done.not()) {
            count++
            val dirToCheck = dirsToCheck.pop()
            val files = dirToCheck.listFiles()
            for (file in files) {
                if (cancelled) return emptyList()
                if (file.isFile) continue
                // The app's own folder is matched by uri, and only its "landscape" subfolder is
                // searched.
                if (myDir.uri == file.uri) {
                    done = collectLandscapes(file, "landscape", foundLandscapes)
                    if (done) break
                } else if (file.name == LandscapeStorage.StorageDirType.YOWINDOW.value || file.name == "YoWindowWeather") {
                    // found yowindow dir
                    info("LandscapeDirImportHelper", "importLandscapesFromUri: found yowindow dir ${file.uri}")
                    // Both subfolders are searched. The or keeps done true if the first call found
                    // files, even when the second finds none.
                    done = collectLandscapes(file, "landscape", foundLandscapes)
                    done = collectLandscapes(file, LandscapeStorage.StorageDirType.MY.value, foundLandscapes) or done
                    // break leaves the file loop, and the while condition then ends the walk, so
                    // queued directories are not examined.
                    if (done) break
                } else {
                    dirsToCheck.addLast(file)
                }
            }
        }
        debug("LandscapeDirImportHelper", "importLandscapesFromUri: examined $count dirs")
        info("LandscapeDirImportHelper", "importLandscapesFromUri: found ${foundLandscapes.size} files")
        val imported = arrayListOf<FoundLandscape>()
        for (found in foundLandscapes) {
            if (cancelled) return emptyList()
            // If a target directory cannot be obtained, every remaining file is skipped, not just
            // this one.
            val targetDir = storage.findOrCreateDir(LandscapeStorage.fromString(found.targetDir)) ?: break
            val filename = found.file.name ?: continue
            val existing = DocumentFileUtil.findChildOrFile(targetDir, filename)
            // A taken name gets the current time in milliseconds appended; for example, home.yla
            // becomes home_<millis>.yla.
            val targetFilename = if (existing != null) {
                "${filename.replace(".yla", "")}_${System.currentTimeMillis()}.yla"
            } else {
                filename
            }
            debug("LandscapeDirImportHelper", "importLandscapesFromUri: importing ${found.file.uri}")
            val file = targetDir.createFile("application/yowindow", targetFilename)
            if (file == null) {
                CrashReporter.reportException(RuntimeException("Importing landscape error: file null"))
                continue
            }
            try {
                // A null output stream skips the file. A null input stream also skips it, and the
                // finally block still closes the output.
                val output = context.contentResolver.openOutputStream(file.uri, "w") ?: continue
                try {
                    val input = context.contentResolver.openInputStream(found.file.uri) ?: continue
                    FileSaver.copyStream(input, output)
                } finally {
                    StreamUtils.close(output)
                }
                // A file counts as imported, and its source is deleted, only after the copy
                // completes without an IOException.
                imported.add(found)
                // delete imported file
                found.file.delete()
            } catch (e: IOException) {
                // An IOException is logged and the loop moves to the next file, leaving the source
                // in place.
                severe(e)
            }
        }
        debug("LandscapeDirImportHelper", "importLandscapesFromUri: copied ${imported.size} files")
        return imported
    }
}
