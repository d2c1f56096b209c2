/*
 * Full-stage wait overlay made of a dark background quad and an optional WaitOverlay content view,
 * which is attached only while the screen is visible and has a parent. showAnimated and
 * hideAnimated fade alpha over fadeDuration seconds on a 1 ms timer. They report the end through a
 * one-shot pendingCallback that wraps the caller's callback, passing true when the fade finished
 * and false when it was cancelled. The screen also watches the current task and content view, and
 * fires finishedSignal whenever "task finished and content ready" changes. Stage size is followed
 * while the screen is active.
 */
package yo.lib.mp.gl.view.wait

import rs.core.App
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.time.RsTimer
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.Quad
import yo.core.location.LocationManager2

class WaitScreen : LayoutBox() {
    private var spinnerView: WaitSpinnerView? = null
    /**
     * True when the task has finished and any content view is ready; each change fires
     * finishedSignal.
     */
    private var finished = false
    private var alphaDirty = false

    /**
     * One-shot wrapper, either showCallback or hideCallback, consumed by notifyFadeCallback; the
     * caller's own callback is held in callback.
     */
    private var pendingCallback: FinishCallback? = null

    private var callback: FinishCallback? = null

    lateinit var locationManager: LocationManager2
    var fadeDuration = 0.4f

    private var fadeRunning = false

    private var fadeStartTime = 0L
    private var fadeStartAlpha = 0f
    private var fadeTargetAlpha = 0f
    var bottomInset = 0

    private var task: Task2? = null

    private var contentView: WaitOverlay? = null
    private var weatherView: WaitStatusView? = null

    private var finishedSignal = FunctionSignal<Any?>()
    @JvmField
    var visibilitySignal = FunctionSignal<Any?>()
    @JvmField
    var alphaSignal = FunctionSignal<Any?>()

    private val background = Quad()

    init {
        name = "WaitScreen"

        background.color = 0x142637
        background.name = "background"
        addChild(background)

        setContentView(null)
    }

    /**
     * Cancelling a running fade first reports false to the previous caller, because callback is
     * replaced only afterwards.
     */
    fun showAnimated(cb: FinishCallback) {
        if (fadeRunning) {
            cancelFade()
        }

        callback = cb
        pendingCallback = showCallback
        isVisible = true
        fadeTo(1F)
    }

    fun hideAnimated(cb: FinishCallback) {
        if (fadeRunning) {
            cancelFade()
        }

        callback = cb
        pendingCallback = hideCallback

        // Requires the screen to be on a stage and throws otherwise.
        val stage = checkNotNull(stage)
        val renderer = stage.renderer
        // set the alpha at once instead of fading
        if (renderer.isPaused) {
            alpha = 0f
            notifyFadeCallback(true)
        } else {
            fadeTo(0F)
        }
    }

    private fun cancelFade() {
        if (fadeRunning) {
            fadeTicker.stop()
            fadeTicker.tickEvent.removeListener(fadeListener)
            notifyFadeCallback(false)
        }

        fadeRunning = false
    }

    private val fadeListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            val time = App.currentTime()

            // Guards against the clock running backwards, which would otherwise give negative
            // progress.
            if (time < fadeStartTime) fadeStartTime = time
            // Progress is elapsed milliseconds over the duration. For example, 200 ms of a 0.4 s
            // fade gives 0.5, so a fade from 0 to 1 sets alpha to 0.5.
            var timeInc = (time - fadeStartTime) / (fadeDuration * 1000)
            var isFinished = false

            // The clamped last frame lands exactly on the target alpha, after which the fade stops
            // and reports true.
            if (timeInc > 1f) {
                isFinished = true
                timeInc = 1f
            }

            val alpha = fadeStartAlpha + (fadeTargetAlpha - fadeStartAlpha) * timeInc
            this@WaitScreen.alpha = alpha

            if (isFinished) {
                stopFade()
            }
        }
    }

    private fun stopFade() {
        fadeRunning = false
        fadeTicker.stop()
        fadeTicker.tickEvent.removeListener(fadeListener)
        notifyFadeCallback(true)
    }

    private fun fadeTo(alpha: Float) {
        if (fadeRunning) {
            cancelFade()
        }

        // already at the target alpha
        if (this.alpha == alpha) {
            notifyFadeCallback(true)
            return
        }

        fadeStartTime = App.currentTime()
        fadeStartAlpha = this.alpha
        fadeTargetAlpha = alpha
        fadeRunning = true

        fadeTicker.tickEvent.addListener(fadeListener)
        fadeTicker.cancel()
        fadeTicker.start()
    }

    /**
     * pendingCallback is cleared before the call, so a new callback stored during that call is
     * kept.
     */
    private fun notifyFadeCallback(value: Boolean) {
        val callback = pendingCallback
        pendingCallback = null
        callback?.onFinished(value)
    }

    fun showImmediately() {
        // Full alpha first, so a cancelled fade-in reports an opaque screen to its callback.
        alpha = 1.0f
        if (fadeRunning) {
            cancelFade()
        }

        isVisible = true
    }

    fun getOrCreateWeatherView(): WaitStatusView {
        var v = weatherView
        if (v == null) {
            v = WaitStatusView(this, locationManager)
            weatherView = v
        }
        return v
    }

    fun getWeatherView(): WaitStatusView? {
        return weatherView
    }

    fun getSpinnerView(): WaitOverlay {
        var v = spinnerView
        if (v == null) {
            v = WaitSpinnerView(this)
            spinnerView = v
        }
        return v
    }

    fun getTask(): Task2? {
        return task
    }

    /**
     * Setting the same task does nothing, and a null task throws unless the current task is
     * already null. The old task's finish listener is removed before the content view switches
     * tasks and the new task is subscribed.
     */
    fun setTask(newTask: Task2?) {
        if (task === newTask) return
        checkNotNull(newTask)
        task?.onFinishSignal?.removeListener(taskFinishListener)
        val oldTask = task
        task = newTask
        contentView?.switchTask(newTask, oldTask)
        newTask.onFinishSignal.addListener(taskFinishListener)
        updateFinishedState()
    }

    private val contentChangeListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateFinishedState()
        }
    }

    /**
     * The old content view is unsubscribed and, if attached, detached from its task and removed.
     * The new one is attached only if updateContentAttachment finds the screen visible and
     * parented.
     */
    fun setContentView(w: WaitOverlay?) {
        if (contentView == w) return
        contentView?.let {
            it.changeSignal.removeListener(contentChangeListener)
            if (it.isAttached) {
                it.detachFromTask()
                if (it.parent == this) removeChild(it)
            }
        }
        w?.changeSignal?.addListener(contentChangeListener)
        contentView = w
        updateContentAttachment()
    }

    private fun updateContentAttachment() {
        if (isDisposed) return
        // Attaches content when the screen is visible and parented, and detaches it otherwise;
        // nothing happens when the attachment already matches.
        val shouldAttach = (this.isVisible && parent != null)
        contentView?.let {
            if (it.isAttached != shouldAttach) {
                if (shouldAttach) {
                    addChild(it)
                    it.setSize(getWidth(), getHeight())
                    it.attachToTask()
                    invalidate()
                } else {
                    it.detachFromTask()
                    removeChild(it)
                }
            }
        }
    }

    private val taskFinishListener: ObjectEventListener<TaskEvent> = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            updateFinishedState()
        }
    }

    /**
     * Requires a task to be set. For example, a finished task with a content view that is not
     * ready still counts as unfinished.
     */
    private fun updateFinishedState() {
        val current = checkNotNull(task)
        var v = current.isFinished()
        var c = contentView
        if (c != null) {
            v = v && c.isReady
        }
        if (finished != v) {
            finished = v
            finishedSignal.fire(null)
        }
    }

    /**
     * The content loses bottomInset at the bottom while the background covers the full size; for
     * example, height 800 and inset 50 give content 750.
     */
    override fun onValidate() {
        var c = contentView
        if (c != null) {
            c.setSize(getWidth(), getHeight() - bottomInset)
        }

        background.setSize(getWidth(), getHeight())
    }

    /**
     * While active the screen follows stage size changes, and each active change also updates
     * content attachment and fires visibilitySignal.
     */
    override fun onActiveChanged(active: Boolean) {
        val stage = this.stage
        if (stage != null) {
            if (active) {
                stage.sizeChangedEvent.addListener(stageSizeListener)
                setSize(stage.width.toFloat(), stage.height.toFloat())
                invalidate()
                validateNow()
            } else {
                stage.sizeChangedEvent.removeListener(stageSizeListener)
            }
        }

        updateContentAttachment()
        visibilitySignal.fire(null)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (this.isActive()) {
            val stage = requireStage()
            setSize(stage.width.toFloat(), stage.height.toFloat())
        }
    }

    private val stageSizeListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Hidden screens skip resizing; onActiveChanged and doStageAdded size the screen when
            // it becomes active.
            if (!isVisible) return
            val stage = checkNotNull(stage)
            setSize(stage.width.toFloat(), stage.height.toFloat())
            validateNow()
        }
    }

    private val showCallback = object : FinishCallback {
        override fun onFinished(isDone: Boolean) {
            callback?.let {
                callback = null
                it.onFinished(isDone)
            }
        }
    }

    private val hideCallback = object : FinishCallback {
        override fun onFinished(isDone: Boolean) {
            callback?.let {
                callback = null
                it.onFinished(isDone)
            }

            // even in a case when cancelled, we hide the object
            isVisible = false
        }
    }

    interface FinishCallback {
        fun onFinished(value: Boolean)
    }

    /**
     * The content view is disposed and released only if it has no parent, so a parented one stays
     * in place; the fade timer is stopped either way.
     */
    override fun doDispose() {
        contentView?.let {
            if (it.parent == null) {
                if (!it.isDisposed) it.dispose()
                setContentView(null)
            }
        }
        weatherView = null
        fadeTicker.stop()
        super.doDispose()
    }

    private var fadeTicker = RsTimer(1L)

    override var alpha: Float
        get() = super.alpha
        set(value) {
            // alphaSignal fires only when alpha crosses to or from exactly 1. For example, 1 to
            // 0.5 fires, but 0.5 to 0.3 does not.
            val dirty = !(value == 1.0f)
            if (alphaDirty != dirty) {
                alphaDirty = dirty
                alphaSignal.fire(null)
            }
            super.alpha = value
        }

    companion object
}
