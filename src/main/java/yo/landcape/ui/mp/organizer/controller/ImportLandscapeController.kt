/*
 * Runs two landscape import flows on the main thread and reports their outcome through callback
 * properties, which the owner must assign before any import starts. importLandscape and request
 * code 1 in onActivityResult run a LandscapeImportTask, whose String result goes to
 * onLandscapeImported under the "recent" category. importLandscapesFromUri and request code 2 run
 * an ImportFromDirTask, whose ImportFromDirResult decides which categories are refreshed and which
 * toast is shown. When storage permission is missing, the requested uri is kept in pendingUri,
 * saved and restored through the instance-state methods, and resumed from onActivityResult.
 */
package yo.landcape.ui.mp.organizer.controller

import rs.core.info
import rs.core.event.EventListeners
import rs.core.locale.LocalizedStrings
import rs.core.task.BaseTask
import rs.core.task.TaskEvent
import rs.core.util.ParamsBundle
import rs.core.util.ThreadGuard
import yo.landcape.ui.mp.organizer.controller.importing.ImportFromDirResult
import yo.landcape.ui.mp.organizer.controller.importing.ImportTaskFactory
import yo.lib.mp.StorageHolder
import yo.viewmodel.Flag
import yo.viewmodel.Notice
import yo.viewmodel.ScreenState

class ImportLandscapeController {
    /**
     * Uri waiting for the storage permission wizard to complete; request code 1 in
     * onActivityResult reads it.
     */
    private var pendingUri: String? = null
    lateinit var onShowStoragePermissionWizard: () -> Unit
    lateinit var onLandscapeCategoryUpdated: (categoryId: String) -> Unit
    lateinit var onLandscapeImported: (categoryId: String, path: String) -> Unit
    lateinit var onProgressViewStateChanged: (flag: Flag) -> Unit
    lateinit var onShowToast: (notice: Notice) -> Unit

    /**
     * Only the folder import is stored here and guarded by busy; single-file imports are not
     * stored, so onImportCancel cannot reach them.
     */
    private var importTask: BaseTask? = null
    private var busy: Boolean = false


    private fun importFromDir(uri: String) {
        ThreadGuard.assertThread()
        val task = ImportTaskFactory.createFileImportTask(uri)
        // addOnce, together with the clear in the handler, detaches the listener after the first
        // finish event. The same task is passed twice, once to detach and once to read the result.
        task.onFinishSignal.addOnce(EventListeners.create { _: TaskEvent -> onDirImportFinished(task, this, task) })
        task.start()
    }

    private fun onDirImportFinished(task: BaseTask, controller: ImportLandscapeController, task1: BaseTask) {
        task.onFinishSignal.clear()
        controller.onProgressViewStateChanged.invoke(Flag.FALSE)
        // A null result hides the progress view but skips the imported callback.
        val result = task1.compute() as String? ?: return

        controller.onLandscapeImported("recent", result)
    }

    private fun onFileImportFinished(
        controller: ImportLandscapeController,
        task: BaseTask
    ) {
        controller.setBusy(false)
        val result = task.compute() as ImportFromDirResult

        controller.importTask = null
        controller.onProgressViewStateChanged.invoke(Flag(false))

        // Each category flag is checked on its own. With both set, "author" and then "recent" are
        // refreshed and one restore toast is shown; with neither set, only the not-found toast is
        // shown.
        if (result.hasAuthorLandscapes) {
            controller.onLandscapeCategoryUpdated("author")
        }
        if (result.hasRecentLandscapes) {
            controller.onLandscapeCategoryUpdated("recent")
        }
        if (result.hasAuthorLandscapes || result.hasRecentLandscapes) {
            controller.onShowToast(Notice(LocalizedStrings.translate("Your landscapes restored"), true))
        } else {
            controller.onShowToast(Notice(LocalizedStrings.translate("No landscapes found"), true))
        }
    }


    fun importLandscapesFromUri(uriString: String) {
        info(TAG, "importLandscapesFromUri: $:")
        ThreadGuard.assertThread()
        // A second request while a folder import runs is ignored, not queued.
        if (isBusy()) {
            info(TAG, "importLandscapesFromUri: already running")
            return
        }
        check(importTask == null)
        check(isBusy() != true)
        setBusy(true)
        // Shows the progress view with a wait message; onFileImportFinished hides it with
        // Flag(false).
        onProgressViewStateChanged(Flag(true, LocalizedStrings.translate("Please wait..."), true))
        val task = ImportTaskFactory.createDirImportTask(uriString)
        task.onFinishSignal.add(EventListeners.create { _: TaskEvent ->
            onFileImportFinished(this, task)
        })
        task.start()
        // Stored so that onImportCancel can detach the listener and cancel this task.
        importTask = task
    }

    private fun setBusy(value: Boolean) {
        ThreadGuard.assertThread()
        busy = value
    }

   fun isBusy(): Boolean {
       ThreadGuard.assertThread()
        return busy
    }

    fun onActivityResult(result: ScreenState) {
        ThreadGuard.assertThread()
        // Only results whose total is 10 are handled here. The title is read before branching, so
        // both request codes need a non-null title even though code 1 imports pendingUri.
        if (result.total != 10) return
        val uri = result.title ?: error("Required value was null.")
        when (result.position) {
            1 -> {
                importFromDir(pendingUri ?: error("Required value was null."))
            }

            2 -> {
                importLandscapesFromUri(uri)
            }

            else -> {
                error("Unexpected request code ${result.position}")
            }
        }
    }

    fun importLandscape(uriString: String) {
        ThreadGuard.assertThread()
        info(TAG, "import landscape $uriString")
        val landscapeStorage = StorageHolder.storageAccess
        // With SAF in use but no accessible storage folder, the stored folder is dropped and the
        // permission wizard is shown; the import resumes through onActivityResult code 1.
        if (StorageHolder.isSafAvailable() && !landscapeStorage.isStorageDirAvailable()) {
            pendingUri = uriString
            landscapeStorage.forgetCurrentStorageFolder()
            onShowStoragePermissionWizard()
            return
        }
        onProgressViewStateChanged(Flag.TRUE)
        importFromDir(uriString)
    }

    fun onImportCancel() {
        info(TAG, "onImportCancel")
        onProgressViewStateChanged(Flag(false))
        val task = importTask
        if (task != null) {
            // Listeners are cleared before cancel so that onFileImportFinished does not run for
            // the cancelled task.
            task.onFinishSignal.clear()
            task.cancel()
            importTask = null
        }
        // Busy is reset even when no task was stored.
        setBusy(false)
    }

    fun onRestoreInstanceState(state: ParamsBundle) {
        info(TAG, "onRestoreInstanceState")
        pendingUri = state.getString("imported_landscape_uri")
    }

    fun onSaveInstanceState(outState: ParamsBundle) {
        info(TAG, "onSaveInstanceState")
        // Only a pending uri is saved, under the same key that onRestoreInstanceState reads.
        pendingUri?.let { outState.setString("imported_landscape_uri", it) }
    }


    companion object {
        private const val TAG = "ImportLandscapeController"
    }
}
