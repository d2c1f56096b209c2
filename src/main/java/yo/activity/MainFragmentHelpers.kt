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
import yo.landcape.ui.mp.organizer.controller.importing.LandscapeImportTask
import yo.location.ui.mp.search.LocationSearchResult
import yo.ui.ActivityResultController
import yo.ui.SwitchableFragment
import yo.viewmodel.PageState
import yo.viewmodel.PermissionRequest
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.YoModel
import yo.core.location.LocationSelector

/**
 * Adapts a function value to MainFragment.onPermissionRequest().
 */
internal class PermissionRequestHandler(private val receiver: MainFragment) : (PermissionRequest) -> Unit {

    override fun invoke(state: PermissionRequest) {
        handlePermissionRequest(state)
    }

    fun handlePermissionRequest(request: PermissionRequest) {
        receiver.onPermissionRequest(request)
    }
}

/**
 * Adapts a function value to MainFragment.onOpenActivityRequest().
 */
internal class OpenActivityFromSearchHandler(private val receiver: MainFragment) : (PageState) -> Unit {

    override fun invoke(state: PageState) {
        handleOpenFromSearch(state)
    }

    fun handleOpenFromSearch(state: PageState) {
        receiver.onOpenActivityRequest(state)
    }
}

/**
 * Adapts a function value to MainFragment.onLocationSearchResultEvent().
 */
internal class LocationSearchFinishHandler(private val receiver: MainFragment) : (LocationSearchResult) -> Unit {

    override fun invoke(result: LocationSearchResult) {
        handleSearchFinish(result)
    }

    fun handleSearchFinish(result: LocationSearchResult) {
        receiver.onLocationSearchResultEvent(result)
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
                // The user is told, as of a file that can't be opened (only content urls are imported).
                rs.core.App.mainThread().post { android.widget.Toast.makeText(mainFragment.activity, rs.core.locale.LocalizedStrings.get("Landscape load error"), android.widget.Toast.LENGTH_SHORT).show() }
                return
            }

            // If the task was cancelled or the main fragment is disposed, we should not proceed.
            val cancelledOrDisposed = task.isCancelled || mainFragment.isDisposed()
            // Nothing is opened for a cancelled import or a disposed fragment.
            if(cancelledOrDisposed) return

            // Cancel running task.
            val runningTask = mainFragment.win.openLandscapeTask
            // A task that is still running is cancelled before the imported landscape is
            // opened.
            if (runningTask != null && runningTask.isRunning) runningTask.cancel()
            val landscapeId = id
            log("MainFragment", "importing landscape finished - $id")
            // The window opens the imported landscape (an OpenLandscapeTask) behind its wait screen.
            mainFragment.win.loadLandscape(landscapeId, true)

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
            val selector: LocationSelector = fragment.win.sceneModel.location
            val landscapeManager: LandscapeManager = YoModel.landscapeManager
            // Throws if no location is selected.
            landscapeManager.selectLandscape(selector.getSelectedId() ?: throw IllegalStateException("Required value was null."), landscapeId)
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
internal class LocationPermissionResultCallback(private val request: PermissionRequest) : PermissionCallback() {

    /**
     * An empty results array enables nothing. setEnabled() runs before onResult(), so the
     * callback already sees the new state.
     */
    override fun onResult(grantResults: IntArray) {
        val listener = request.listener
        // The request's listener must be a SwitchableFragment, or this cast throws.
        val callback = listener as SwitchableFragment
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
