/*
 * Background task that runs LandscapeDirImportHelper on a folder uri. It reduces the list of
 * copied landscapes to two flags, returned by compute: whether any landed in the MY directory and
 * whether any landed in the IMPORTED directory. Cancelling stops the helper's scan and copy loops.
 */
package yo.landcape.ui.mp.organizer.controller.importing

import rs.core.info
import rs.core.task.BaseTask
import yo.lib.mp.model.landscape.saf.LandscapeStorage

class ImportFromDirTask(private val uriString: String) : BaseTask() {
    private val helper = LandscapeDirImportHelper()
    private lateinit var result: ImportFromDirResult

    /**
     * result is lateinit, so calling compute before doRun has assigned it throws.
     */
    override fun compute(): ImportFromDirResult = result

    override fun doRun() {
        val imported = helper.importLandscapes(uriString)
        info("ImportFromDirTask", "imported ${imported.size} items")
        if (imported.isEmpty()) {
            result = ImportFromDirResult(false, false)
            return
        }
        var hasAuthorLandscapes = false
        var hasRecentLandscapes = false
        // Each file can set at most one flag. For example, targets MY, MY, IMPORTED give (true,
        // true), while an empty list has already returned (false, false) above.
        for (f in imported) {
            if (!hasAuthorLandscapes && f.targetDir == LandscapeStorage.StorageDirType.MY.value) {
                hasAuthorLandscapes = true
                continue
            }
            if (!hasRecentLandscapes && f.targetDir == LandscapeStorage.StorageDirType.IMPORTED.value) {
                hasRecentLandscapes = true
            }
        }
        result = ImportFromDirResult(hasAuthorLandscapes, hasRecentLandscapes)
    }

    override fun doCancel() {
        cancelScan()
        super.doCancel()
    }

    fun cancelScan() {
        helper.cancel()
        cancel()
    }
}
