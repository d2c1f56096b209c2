package yo.activity

import android.net.Uri
import rs.core.log
import rs.core.severe
import rs.core.event.ObjectEventListener
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.android.PermissionUtil
import rs.lib.RsSystemContext
import yo.lib.mp.PermissionCallback
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.landcape.ui.mp.organizer.controller.importing.LandscapeImportTask
import yo.location.ui.mp.search.LocationSearchResult
import yo.ui.ActivityResultController
import yo.ui.LocationPermissionCallback
import yo.viewmodel.WindowTransitionState
import yo.viewmodel.PermissionDialogState
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.YoModel
import yo.core.location.LocationSelector

/**
 * Adapts a function value to MainFragment.onLocationSearchPermissionRequested().
 */
internal class PermissionRequestHandler(private val receiver: MainFragment) : (PermissionDialogState) -> Unit {

    override fun invoke(state: PermissionDialogState) {
        handlePermissionRequest(state)
    }

    fun handlePermissionRequest(p0: PermissionDialogState) {
        receiver.onLocationSearchPermissionRequested(p0)
    }
}

/**
 * Adapts a function value to MainFragment.onOpenActivityFromLocationSearch().
 */
internal class OpenActivityFromSearchHandler(private val receiver: MainFragment) : (WindowTransitionState) -> Unit {

    override fun invoke(state: WindowTransitionState) {
        handleOpenFromSearch(state)
    }

    fun handleOpenFromSearch(p0: WindowTransitionState) {
        receiver.onOpenActivityFromLocationSearch(p0)
    }
}

/**
 * Adapts a function value to MainFragment.onLocationSearchFinish().
 */
internal class LocationSearchFinishHandler(private val receiver: MainFragment) : (LocationSearchResult) -> Unit {

    override fun invoke(p0: LocationSearchResult) {
        handleSearchFinish(p0)
    }

    fun handleSearchFinish(p0: LocationSearchResult) {
        receiver.onLocationSearchFinish(p0)
    }
}


/**
 * Builds an import task for the uri and attaches the listener that opens the imported
 * landscape when it finishes.
 */
internal class LandscapeImportTaskFactory(private val uri: Uri, private val mainFragment: MainFragment) : TaskBuilder {
    override fun build(): Task2 {
        val s: String = uri.toString()
        val landscapeImportTask = LandscapeImportTask(s)
        val onLandscapeImported = LandscapeImportFinishListener(landscapeImportTask, mainFragment)
        landscapeImportTask.onFinishSignal.addListener(onLandscapeImported)
        return landscapeImportTask
    }

    class LandscapeImportFinishListener(private val task: LandscapeImportTask, private val mainFragment: MainFragment) : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val id = task.compute()
            // If no ID was returned, we cannot proceed with opening the landscape.
            if (id == null) {
                severe("landscape import error")
                return
            }

            // If the task was cancelled or the main fragment is disposed, we should not proceed.
            val cancelledOrDisposed = task.isCancelled || mainFragment.isDisposed()
            // Nothing is opened for a cancelled import or a disposed fragment.
            if(cancelledOrDisposed) return

            // Cancel running task.
            val runningTask = findRunningTask(mainFragment)
            // A task that is still running is cancelled before the imported landscape is
            // opened.
            if (runningTask != null && runningTask.isRunning) runningTask.cancel()
            val landscapeId = id.toString()
            log("MainFragment", "importing landscape finished - $id")
            val bridge = mainFragment.requireBridge()
            val landscapeInfoMap = bridge.engine().landscapeHost()
            val infoCollection = landscapeInfoMap
            val landscapeContext = infoCollection.landscape().context()
            // From here on `task` is the OpenLandscapeTask, not the import task.
            val task = OpenLandscapeTask(landscapeContext, landscapeId)
            openLandscape(mainFragment, task)

            // forceReload is set after openLandscape() and before the load starts.
            task.forceReload = false
            mainFragment.requireBridge().engine().landscapeLoader().load(task, true)

            // Select the imported landscape for the current location on the thread controller.
            val systemContext = RsSystemContext.requireInstance()
            // Selection runs later on the thread controller, so the fragment may already be
            // disposed by then.
            systemContext.threadController.post { this.selectImportedLandscape(mainFragment, landscapeId) }
        }

        private fun selectImportedLandscape(fragment: MainFragment, landscapeId: String) {
            // Checked again because the fragment can be disposed between posting and running.
            if (fragment.isDisposed()) {
                return
            }
            val selector: LocationSelector = fragment.requireBridge().locationController().selection()
            val landscapeManager: LandscapeManager = YoModel.landscapeManager
            // Throws if no location is selected.
            landscapeManager.selectLandscape(selector.selectedId ?: throw IllegalStateException("Required value was null."), landscapeId)
        }

    }
}

// Listener that ignores the events it receives.
private class EmptyEventListener : ObjectEventListener<Any?> {
    override fun onEvent(value: Any?) {
    }
}

/**
 * Forwards permission results to the location permission callback of the request.
 */
private class LocationPermissionResultCallback(private val request: PermissionDialogState) : PermissionCallback() {

    /**
     * An empty results array enables nothing. setEnabled() runs before onResult(), so the
     * callback already sees the new state.
     */
    override fun onResult(grantResults: IntArray) {
        val listener = request.listener
        // The request's listener must be a LocationPermissionCallback, or this cast throws.
        val callback = listener as LocationPermissionCallback
        callback.setEnabled(grantResults.isNotEmpty() && PermissionUtil.isPermissionGranted(grantResults))
        callback.onResult(grantResults)
    }
}

private class FilePurgeFinishListener : ObjectEventListener<TaskEvent> {
    override fun onEvent(value: TaskEvent) {
        log("FilePurgeManager.runningFileTasks.finish")
    }
}

private class SignInListener : ObjectEventListener<ActivityResultController.ActivityResult> {
    override fun onEvent(value: ActivityResultController.ActivityResult) {
        log("onSignIn()")
    }
}
