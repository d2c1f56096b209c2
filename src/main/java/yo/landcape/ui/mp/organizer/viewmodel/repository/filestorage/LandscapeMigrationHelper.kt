package yo.landcape.ui.mp.organizer.viewmodel.repository.filestorage

import java.util.HashMap

import rs.core.file.DirectoryPath
import rs.core.file.FileFilter
import rs.core.file.FileRoots
import rs.core.p
import rs.core.service.CrashReporter

import yo.core.AppBuild
import yo.lib.mp.model.Disk

class LandscapeMigrationHelper {

    private var migratedFiles = HashMap<String, String>()

    private var sourceFolder: String = "YoWindowWeather"
    private var targetFolder: String = "YoWindow"

    /**
     * Debug builds swap the two folder names, so files are read from the other folder.
     */
    init {
        if (AppBuild.isDebug()) {
            sourceFolder = "YoWindow"
            targetFolder = "YoWindowWeather"
        }
    }

    /**
     * With folder "YoWindow" this gives the root, then "YoWindow", then "landscape", joined by the
     * platform separator.
     */
    private fun landscapePath(folder: String): String {
        return FileRoots.getRootPath() + DirectoryPath.getSeparator() + folder + DirectoryPath.getSeparator() + "landscape"
    }

    /**
     * Returns the live map, not a copy. Each migrate pass replaces it rather than adding to it.
     */
    fun getMigratedFiles(): MutableMap<String, String> {
        return migratedFiles
    }

    /**
     * True if there is anything in the old path
     */
    fun hasFilesToMigrate(): Boolean {
        val sourceDir = DirectoryPath(landscapePath(sourceFolder))
        if (!sourceDir.exists()) return false

        // A failed listing counts as nothing to migrate.
        val sourceFiles = sourceDir.listFiles(ylaFilter) ?: return false
        return sourceFiles.isNotEmpty()
    }

    /**
     * Returns true when the source folder is missing or has no yla files. Returns false when
     * listing fails or any single move fails, but a failed move doesn't stop the remaining files.
     */
    fun migrate(): Boolean {
        p("LandscapeMigrationHelper", "migrate")
        migratedFiles.clear()
        var success = true
        val sourceDir = DirectoryPath(landscapePath(sourceFolder))
        if (!sourceDir.exists()) {
            p("LandscapeMigrationHelper", "migrate: source dir does NOT exists")
            return true
        }

        val sourceFiles = sourceDir.listFiles(ylaFilter)
        if (sourceFiles == null) {
            p("LandscapeMigrationHelper", "migrate: problem listing files")
            return false
        }

        p("LandscapeMigrationHelper", "migrate: source files count ${sourceFiles.size}")
        if (sourceFiles.isEmpty()) {
            return true
        }

        p("LandscapeMigrationHelper", "migrate: from $sourceFolder to $targetFolder")

        val targetDir = DirectoryPath(landscapePath(targetFolder))
        // create target dir before moving files
        targetDir.mkdirs()

        // Results go into a fresh map that is assigned to migratedFiles only after the loop.
        var resultingMigratedFiles = HashMap<String, String>()

        val storageDir = Disk.getStorageDir(1)
        for (file in sourceFiles) {
            // Removes every ".yla" occurrence, e.g. "beach.yla" becomes "beach".
            val baseName = file.name.replace(".yla", "")
            val uniqueName = uniqueFileName(baseName, storageDir)
            val target = DirectoryPath(storageDir.path, uniqueName)
            val ok = file.moveTo(target)
            p("LandscapeMigrationHelper", "migrate: moving ${file.path} to ${target.path} success=$ok")
            if (!ok) {
                success = false
            }

            // When both copies exist after the move, the source is deleted. A failed delete is
            // only reported to CrashReporter and doesn't change the return value.
            if (target.exists() && file.exists()) {
                val deleted = file.delete()
                if (!deleted) {
                    CrashReporter.recordException(IllegalStateException("Problem removing file: ${file.path}"))
                }
            }

            p("LandscapeMigrationHelper", "migrate: moving file ok=$ok")
            if (ok) {
                // Only successful moves are recorded.
                resultingMigratedFiles["file://${file.path}"] = "file://${target.path}"
            }
        }

        p("LandscapeMigrationHelper", "migrate: finished")

        migratedFiles = resultingMigratedFiles
        return success
    }

    private val ylaFilter = YlaFileFilter()

    class YlaFileFilter : FileFilter {
        // Matches any name ending in those three letters, with or without a dot before them.
        override fun accept(file: DirectoryPath) = file.name.endsWith("yla")
    }

    companion object {
        /**
         * Tries "base.yla", then "base_1.yla", "base_2.yla" and so on, and returns the first name
         * not yet in the directory. If "beach.yla" and "beach_1.yla" exist, it returns
         * "beach_2.yla".
         */
        fun uniqueFileName(baseName: String, directory: DirectoryPath): String {
            var candidate = DirectoryPath(directory.path, "$baseName.yla")
            var counter = 0
            while (candidate.exists()) {
                candidate = DirectoryPath(directory.path, "${baseName}_${++counter}.yla")
            }
            return candidate.name
        }
    }
}
