package yo.app.edit

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import rs.core.RsError
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.Observable
import rs.core.locale.LocalizedStrings
import rs.core.task.TaskEvent
import rs.lib.AppLog
import rs.lib.mp.bitmap.MpBitmap
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask
import yo.lib.mp.model.storage.UrlContent
import yo.lib.mp.window.WindowBase2
import yo.lib.mp.window.edit.SkyCutoutViewModel

class SkyCutoutEditViewModel : SkyCutoutViewModel() {
    sealed class ViewEvent {
        class LoadingEvent : ViewEvent()
        data class ShowTaskError(val message: String?) : ViewEvent()
    }

    data class ViewState(
        val photoUri: Uri?,
        val waitMessage: String,
        val disclaimer: String,
        val progress: Int // 0..100
    )

    // One-off view events (loading, errors).
    val viewEvents = FunctionSignal<ViewEvent>()

    // Current UI state observable for rendering.
    val viewState = Observable(ViewState(null, "", "", 0))

    /**
     * Starts paused, so any callback or finish that arrives before the first resume() is held
     * until then.
     */
    private var paused = true
    private var pendingCallback: (() -> Unit)? = null
    private var finishPending = false

    // Task event listeners, kept as fields so they can be unsubscribed.
    private val taskFinishListener: (Event) -> Unit = { e ->
        onTaskFinished(e)
    }
    private val taskProgressListener: (Event) -> Unit = { e ->
        onTaskProgress(e)
    }

    init {
        // React when inference task is started to bind to its progress and finish signals.
        onInferenceTaskStart.subscribe { bindTask(it) }
    }

    /**
     * Delegates task error handling to [showError].
     *
     * @param error task error to be shown to the user
     */
    private fun onTaskError(error: RsError?) {
        showError(error)
    }

    /**
     * Subscribes to task events (errors, progress, and finish) and notifies UI to show loading state.
     *
     * @param task inference task instance
     */
    private fun bindTask(task: SkyMaskInferenceServerTask) {
        viewEvents.fire(ViewEvent.LoadingEvent())
        lastTaskError.subscribe(::onTaskError)
        task.onProgressSignal.subscribe(taskProgressListener)
        task.onFinishSignal.subscribeOnce(taskFinishListener)
    }

    /**
     * Updates [viewState] with photo and wait overlay data derived from the current landscape folder.
     */
    private fun updatePhotoUri() {
        val photoStream: DocumentFile?

        if (UrlContent.isDirectory(landscapeId)) {
            val folder = Uri.parse(landscapeId)
            photoStream = UrlContent.findFileInContentUrl(folder, "photo.jpg")
        } else {
            photoStream = null
        }
        viewState.value = ViewState(photoStream?.uri, getWaitMessage(), getDisclaimer(), 0)
    }

    /**
     * Fires a UI event containing an error message, using localized strings as fallback.
     *
     * @param error optional task error instance
     */
    private fun showError(error: RsError?) {
        // The message and details are joined by a newline. A null error falls back to the
        // translated "Error".
        val errorMessage = error?.let { "${it.message}\n${it.details}" } ?: LocalizedStrings.translate("Error")
        viewEvents.fire(ViewEvent.ShowTaskError(errorMessage))
    }

    /**
     * Handles task completion by unsubscribing listeners and completing the step
     * on success or when no sky was found.
     *
     * @param event task completion event
     */
    private fun onTaskFinished(event: Event) {
        // Events that are not TaskEvent are ignored.
        if ((event as? TaskEvent) == null) return
        val task = event.task as SkyMaskInferenceServerTask

        lastTaskError.unsubscribe(::onTaskError)
        task.onProgressSignal.unsubscribe(taskProgressListener)

        // Failures other than "sky_not_found" do not call done(); the user sees them through
        // lastTaskError and the error dialog.
        if (task.isSuccess) {
            done()
        } else {
            // A photo without sky also completes the step.
            val status = task.inferenceTaskStatus
            if (status?.errorCode == "sky_not_found") {
                done()
            }
        }
    }

    /**
     * Updates progress state based on incoming task progress events.
     *
     * @param event task progress event carrying units and total units
     */
    private fun onTaskProgress(event: Event) {
        if ((event as? TaskEvent) == null) return
        // Percent of units done, cut down by toInt(). For example, 3 of 12 units gives 25.0, so
        // progress is 25; 2 of 3 gives 66.66, so progress is 66.
        val progress = (event.units.toFloat() / event.totalUnits.toFloat()) * 100f
        viewState.value = viewState.value.copy(progress = progress.toInt())
    }

    /**
     * Dispatches the upstream callback while respecting pause state and deferring execution when paused.
     *
     * @param callback original callback to be invoked
     * @param result dialog result code
     * @param photo optional processed photo
     */
    private fun dispatchViewCallback(
        callback: (WindowBase2.DialogResult, MpBitmap?) -> Unit,
        result: WindowBase2.DialogResult,
        photo: MpBitmap?
    ) {
        if (paused) {
            // Only one deferred callback is kept, so a later call while paused replaces an earlier
            // one.
            pendingCallback = { runPendingCallback(callback, result, photo) }
            return
        }

        callback(result, photo)
    }

    /**
     * Executes a deferred callback if one exists.
     *
     * @param callback original callback
     * @param result dialog result code
     * @param photo optional processed photo
     */
    private fun runPendingCallback(
        callback: (WindowBase2.DialogResult, MpBitmap?) -> Unit,
        result: WindowBase2.DialogResult,
        photo: MpBitmap?
    ) {
        // Cleared before invoking, so a callback that dispatches again does not find the old one
        // still pending.
        pendingCallback = null
        callback(result, photo)
    }

    /** Marks the view model as paused so callbacks can be deferred safely. */
    fun pause() {
        paused = true
    }

    /** Marks the view model as resumed and flushes any deferred callback. */
    fun resume() {
        paused = false

        // The deferred callback runs before any deferred finish(), keeping the order in which they
        // arrived while paused.
        pendingCallback?.invoke()
        pendingCallback = null

        if (finishPending) {
            finish()
        }
        // Reset even when no finish was pending, so one paused finish() causes at most one finish.
        finishPending = false
    }

    override fun beforeOpenView(
        landscapeId: String,
        photo: MpBitmap,
        thumbnail: MpBitmap?,
        callback: (result: WindowBase2.DialogResult, photo: MpBitmap?) -> Unit
    ) {
        super.beforeOpenView(landscapeId, photo, thumbnail, callback)

        // Set after super so this wrapper replaces the callback stored there, and every result
        // goes through the pause gate.
        _callback = { result, photo ->
            dispatchViewCallback(callback, result, photo)
        }
    }

    override fun finish() {
        // finish() while paused is put off until resume().
        if (paused) {
            finishPending = true
            return
        }

        super.finish()
    }


    fun onImageLoadError() {
        AppLog.logTagged("AuthorLandscape.Wizard", "AndroidSkyCutoutViewModel.onViewCreated()")
        done()
    }

    /**
     * Entrypoint for the Fragment. Attaches model and kicks off initial data load.
     */
    fun start() {
        AppLog.logDebugMessage("AndroidSkyCutoutViewModel.onViewCreated()")

        attach()
        // Content URIs are resolved through a DocumentFile lookup. Any other id is treated as a
        // path with "/photo.jpg" appended.
        if (landscapeId.startsWith("content")) {
            updatePhotoUri()
        }
        else {
            viewState.value = ViewState(
                photoUri = Uri.parse("$landscapeId/photo.jpg"),
                waitMessage = getWaitMessage(),
                disclaimer = getDisclaimer(),
                progress = 0
            )
        }
    }
}
