/*
 * A view model for a wizard step that gets a sky mask for a photo, either passed in or requested
 * from a server inference task. beforeOpenView stores the inputs, and attach then starts inference
 * only when no mask was given. On error, the task event is kept and an auto-repeater is started,
 * which calls retry through that event's error callback. On finish, the handlers are detached and
 * the mask bytes become currentMask. done, onSkip and goBack each report to the stored callback
 * and then run finish.
 */
package yo.lib.mp.window.edit

import rs.core.LoadingController
import rs.core.RsError
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.Observable
import rs.core.locale.LocalizedStrings
import rs.core.p
import rs.core.task.TaskEvent
import rs.lib.mp.bitmap.MpBitmap
import rs.lib.mp.ui.UiViewModel
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask
import yo.lib.mp.window.WindowBase2

open class SkyCutoutViewModel: UiViewModel() {
    lateinit var landscapeId: String
    lateinit var photo: MpBitmap
        private set
    /**
     * Set only by beforeOpenView; reading callback earlier throws because the property is
     * lateinit.
     */
    protected lateinit var _callback: ((WindowBase2.DialogResult, MpBitmap?) -> Unit)
    val callback: ((WindowBase2.DialogResult, MpBitmap?) -> Unit)
        get() = _callback
    val originalPhotoImageId = "paris"
    val resultMp4VideoName = "paris_scroll"
    /**
     * Sky mask extracted from the photo.
     */
    var currentMask: MpBitmap? = null
    val onInferenceTaskStart = FunctionSignal<SkyMaskInferenceServerTask>()

    var inferenceTask: SkyMaskInferenceServerTask? = null
    var autoRepeater: LoadingController? = null
    var lastTaskEvent: TaskEvent? = null
    var lastTaskError = Observable<RsError?>(null)
    var isFinished: Boolean = false
    var onFinish: (() -> Unit)? = null
    var onChange: (() -> Unit)? = null

    /**
     * Must run before attach, because asyncLoadPhotoMask reads photo.
     */
    open fun beforeOpenView(landscapeId: String, photo: MpBitmap, currentMask: MpBitmap?, callback: ((WindowBase2.DialogResult, MpBitmap?) -> Unit)) {
        this.landscapeId = landscapeId
        this.photo = photo
        this.currentMask = currentMask
        _callback = callback
    }

    fun attach() {
        // A mask supplied to beforeOpenView skips the server request entirely.
        if (currentMask == null) {
            asyncLoadPhotoMask()
        }
    }

    fun detach() {
        // Only cancels the running task; autoRepeater is released in onDispose.
        inferenceTask?.cancel()
    }

    private fun asyncLoadPhotoMask() {
        p("AuthorLandscape.Wizard", "asyncLoadPhotoMask")
        // Clears the previous attempt's state so observers of lastTaskError see no stale error
        // while the new task runs.
        lastTaskEvent = null
        lastTaskError.value = null
        // Disposes any earlier repeater so that only one can trigger retry.
        autoRepeater?.dispose()
        // Retries the failed inference automatically
        autoRepeater = LoadingController { retry() }
        // Throws IllegalStateException if the bitmap has no source.
        val task = SkyMaskInferenceServerTask(checkNotNull(photo.source))
        inferenceTask = task
        task.onStartSignal.add {
            onInferenceTaskStart.fire(task)
        }
        task.onErrorSignal.subscribe(::onInferenceTaskError)
        task.onFinishSignal.subscribe(::onInferenceTaskFinish)
        task.start()
    }

    fun retry() {
        // Depends on lastTaskEvent, which is set only by onInferenceTaskError, so calling this
        // before any error throws.
        checkNotNull(lastTaskEvent).errorCallback?.onRetry(true, true)
    }

    private fun onInferenceTaskError(e: Event?) {
        val event = e as TaskEvent
        event.markSkipped()
        // Stored so that retry, triggered later by the repeater started below, can reach this
        // event's errorCallback.
        lastTaskEvent = event
        val error = event.task.error
        lastTaskError.value = error
        autoRepeater?.start()
    }

    private fun onInferenceTaskFinish(e: Event?) {
        val event = e as TaskEvent
        val task = event.task as SkyMaskInferenceServerTask
        p("AuthorLandscape.Wizard", "onInferenceTaskFinish: ok=${task.isSuccess}")
        lastTaskError.value = null
        task.onErrorSignal.unsubscribe(::onInferenceTaskError)
        task.onFinishSignal.unsubscribe(::onInferenceTaskFinish)
        // Cleared so that a later detach has no finished task to cancel; cancelling the repeater
        // stops a pending automatic retry.
        inferenceTask = null
        autoRepeater?.cancel()
        val maskByteArray = task.maskByteArray
        // A finished task without mask bytes leaves currentMask null, so done then reports DONE
        // with null, the same as onSkip.
        if (maskByteArray != null) {
            this.currentMask = MpBitmap(maskByteArray)
        } else {
            this.currentMask = null
        }
    }

    protected open fun finish() {
        // Set before onFinish runs so the listener already sees the finished state.
        isFinished = true
        p("AuthorLandscape.Wizard", "finish()")
        onFinish?.invoke()
    }

    fun done() {
        p("AuthorLandscape.Wizard", "done(), mask=$currentMask")
        callback(WindowBase2.DialogResult.DONE, currentMask)
        finish()
    }

    fun onSkip() {
        p("AuthorLandscape.Wizard", "onSkip()")
        // Skipping still reports DONE, but with no mask; only goBack reports BACK.
        callback(WindowBase2.DialogResult.DONE, null)
        finish()
    }

    fun goBack() {
        p("AuthorLandscape.Wizard", "goBack()")
        callback(WindowBase2.DialogResult.BACK, null)
        finish()
    }

    override fun onDispose() {
        autoRepeater?.dispose()
        autoRepeater = null
    }

    fun getTitle(): String {
        return LocalizedStrings.translate("New landscape") + " - " + LocalizedStrings.translate("Sky")
    }

    fun getHeader(): String {
        return LocalizedStrings.translate("Do you want the sky to reflect the weather?")
    }

    fun getMessage(): String {
        return LocalizedStrings.translate("YoWindow will cut out the sky from the picture to display the actual weather instead")
    }

    fun getDisclaimer(): String {
        return LocalizedStrings.translate("Your photo will be sent to YoWindow server to detect the sky.") + " " +
                LocalizedStrings.translate("The photo will NOT be kept on the server.")
    }

    fun getWaitMessage(): String {
        return LocalizedStrings.translate("Detecting the sky on the image") + "..."
    }

    companion object {
        const val MAX_INFERENCE_PHOTO_SIZE = 1920
    }
}
