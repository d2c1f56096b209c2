/*
 * Shows the loading and error state of the landscape held by a LandscapeView2 as a message label,
 * a progress bar and a retry button, stacked in a vertical layout. While the panel is on a stage,
 * it listens to the current landscape's content task signals and to the nest's switch event. Each
 * handler ends in updateUi, which rebuilds the text, progress and visibility from the task's
 * state. When the task fails, the panel listens for network changes and posts a forced reload once
 * connected. The LoadingController is given updateAction, which reloads only while the error
 * persists.
 */
package yo.lib.mp.gl.ui

import rs.core.CoreConfig
import rs.core.LoadingController
import rs.core.MpLogger
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.formatStackTrace
import rs.core.locale.LocalizedStrings
import rs.core.net.NetworkMonitor
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.core.task.TaskEvent
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.gl.ui.ProgressBar
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.ui.ContentControl
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.VerticalLayout
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeChangeEvent
import yo.lib.mp.gl.landscape.core.LandscapeView2

/**
 * The layout is built from the nest's stage before the init block runs, so the nest must already
 * have a stage or checkNotNull throws.
 */
abstract class LandscapePanel(private val landscapeNest: LandscapeView2) : ContentControl(LayoutBox(createLayout(checkNotNull(landscapeNest.stage)))) {
    /**
     * The landscape whose content task currently has this panel's listeners; only
     * landscapeChangeListener replaces it, while updateUi reads the nest's landscape for the
     * manifest name.
     */
    private var landscape: Landscape = landscapeNest.landscape
    /**
     * True exactly while onConnectionChange is registered with NetworkMonitor; it prevents a
     * second registration, and every removal path clears it.
     */
    private var connectionPending = false
    /**
     * When true, updateUi keeps the panel invisible even when a message would be shown.
     */
    @JvmField
    protected var hidden: Boolean = false
    /**
     * Handed to the LoadingController; it reloads without force and does nothing once the task no
     * longer has an error.
     */
    private val updateAction: () -> Unit = {
        if (landscape.contentTask.error != null) {
            reloadLandscape(false)
        }
    }
    @JvmField
    protected var loadingController: LoadingController = LoadingController(updateAction)
    private val messageLabel: ButtonWidget
    private val progressBar: ProgressBar
    private val retryButton: ButtonWidget

    private val retryClickListener: ObjectEventListener<ButtonWidget>

    private val taskStartListener: (TaskEvent) -> Unit
    private val taskProgressListener: ObjectEventListener<Event>
    private val taskErrorListener: ObjectEventListener<TaskEvent>
    private val taskFinishListener: ObjectEventListener<TaskEvent>

    private val landscapeChangeListener: (LandscapeChangeEvent) -> Unit

    init {
        // Retry resets the controller's pending state before a forced reload, so a click starts
        // from a clean controller.
        retryClickListener = object : ObjectEventListener<ButtonWidget> {
            override fun onEvent(value: ButtonWidget) {
                loadingController.reset()
                reloadLandscape(true)
            }
        }

        name = "landscapePanel"

        val stage = checkNotNull(landscapeNest.stage)
        val ui = stage.ui
        val densityFactor = ui.scale
        val style = checkNotNull(ui.controlStyle)

        messageLabel = ButtonWidget().apply {
            name = "RsButtonTransparent"
            setAlphaKey("alpha")
            setColorKey("color")
            isInteractive = false
            init()
            ensureLabel().fontStyle = style.smallFontStyle
            isVisible = false
        }
        // The content view is the LayoutBox passed to the superclass, so children stack in
        // insertion order: message, progress bar, retry button.
        val container = getContentView() as LayoutBox
        container.addChild(messageLabel)

        progressBar = ProgressBar().apply {
            fillColor = 0xffffff
            backgroundColor = 0xffffff
            fillAlpha = 0.8f
            backgroundAlpha = 0.2f
            // The height scales with UI density; for example, a scale of 2 gives 16.
            height = 8 * densityFactor
        }
        container.addChild(progressBar)

        retryButton = ButtonWidget().apply {
            name = "RsButtonTransparent"
            setAlphaKey("alpha")
            setColorKey("color")
            init()
            ensureLabel().fontStyle = style.smallFontStyle
            ensureLabel().text = LocalizedStrings.translate("Retry")
            setIconAlignment(2)

            if (DeviceInfo.isTv()) {
                setFocusRequested(true)
            }
            handlesMotion = true
            clickEvent.add(retryClickListener)
            icon = YoStage.instance.textStyle.createBitmap("reload")
            pivotX = 0 * densityFactor
            pivotY = 0 * densityFactor
            val size = 44 * densityFactor
            contentWidth = size
            contentHeight = size
            isVisible = false
        }
        container.addChild(retryButton)
        loadingController.tag = "LandscapePanel, stage=" + stage.name
        // A new run of the task cancels any retry the controller is still waiting on, then
        // refreshes the UI.
        taskStartListener = { _: TaskEvent ->
            if (loadingController.isLoading) {
                loadingController.cancel()
            }
            updateUi()
        }
        taskProgressListener = object : ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                val contentTask = landscape.contentTask

                // A fraction of done units that updateUi also computes; 0 of 0 gives NaN, which is
                // shown as 0, while 3 of 4 gives 75.
                val progress = contentTask.units / contentTask.totalUnits.toFloat()
                progressBar.progress = (if (progress.isNaN()) 0f else progress) * 100
            }
        }
        taskErrorListener = object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                // Network listening is updated before the check, so a failed task is already
                // waiting for connectivity even if the next check throws.
                updateConnectionStatus()
                val contentTask = landscape.contentTask

                if (contentTask.error != null) {
                    if (contentTask.errorEvent == null) {
                        throw IllegalStateException("contentTask.getErrorEvent() is null, error=" + contentTask.error + ", contentTask.isFinished()=" + contentTask.isFinished)
                    }
                    // The controller is started only when online and not already loading, so
                    // repeated errors do not restart it.
                    if (NetworkMonitor.isConnected && !loadingController.isLoading) {
                        loadingController.start()
                    }
                }
                updateUi()
            }
        }
        taskFinishListener = object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                updateConnectionStatus()
                val contentTask = landscape.contentTask

                threadController.start()
                // A finished task clears the controller and stops network listening; this uses a
                // bound reference to the same method on this panel, which Kotlin compares as equal
                // to the one that was added.
                loadingController.reset()
                if (connectionPending) {
                    connectionPending = false
                    NetworkMonitor.events.remove(this@LandscapePanel::onConnectionChange)
                }
                // A cancelled task leaves the UI untouched; updateConnectionStatus has already
                // run.
                if (contentTask.isCancelled) {
                    return
                }
                updateUi()
            }
        }

        // On a landscape switch, the four task listeners move from the old task to the new one,
        // and the old landscape's pending callbacks run with the same arguments as in
        // doStageRemoved.
        landscapeChangeListener = { e: LandscapeChangeEvent ->
            e.from?.let {
                val lastTask = it.contentTask
                lastTask.onStartSignal.remove(taskStartListener)
                lastTask.onProgressSignal.remove(taskProgressListener)
                lastTask.onErrorSignal.remove(taskErrorListener)
                lastTask.onFinishSignal.remove(taskFinishListener)
                if (it.hasPendingCallbacks()) {
                    it.runPendingCallbacks(false, true)
                }
            }

            val task = checkNotNull(e.to).contentTask
            task.onStartSignal.add(taskStartListener)
            task.onProgressSignal.add(taskProgressListener)
            task.onErrorSignal.add(taskErrorListener)
            task.onFinishSignal.add(taskFinishListener)
            landscape = checkNotNull(e.to)
            loadingController.reset()
            if (task.error != null) {
                // A new landscape whose task has already failed is reloaded at once with force.
                reloadLandscape(true)
            }
            updateUi()
        }
    }

    /**
     * Disposal stops the controller and drops the network registration if it is still held.
     */
    override fun doDispose() {
        loadingController.dispose()
        if (connectionPending) {
            connectionPending = false
            NetworkMonitor.events.remove(::onConnectionChange)
        }
        super.doDispose()
    }

    /**
     * Handles an existing error before subscribing: a running task with an error is
     * force-reloaded, while an error on a task that is not running is only reported. The panel is
     * hidden first, and updateUi then decides its real visibility.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        updateConnectionStatus()

        val contentTask = landscape.contentTask

        val error = contentTask.error
        if (error != null) {
            if (contentTask.isRunning) {
                reloadLandscape(true)
            } else {
                CrashReporter.recordException(IllegalStateException("contentTask.getError() != null, but task not running, contentTask.getError()=" + error))
            }
        }
        landscapeNest.switchEvent.add(landscapeChangeListener)
        contentTask.onStartSignal.add(taskStartListener)
        contentTask.onProgressSignal.add(taskProgressListener)
        contentTask.onErrorSignal.add(taskErrorListener)
        contentTask.onFinishSignal.add(taskFinishListener)

        isVisible = false
        updateUi()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // The switch listener is removed first, so a switch during teardown cannot attach
        // listeners to a new task.
        landscapeNest.switchEvent.remove(landscapeChangeListener)

        val contentTask = landscape.contentTask

        contentTask.onStartSignal.remove(taskStartListener)
        contentTask.onProgressSignal.remove(taskProgressListener)
        contentTask.onErrorSignal.remove(taskErrorListener)
        contentTask.onFinishSignal.remove(taskFinishListener)

        if (landscape.hasPendingCallbacks()) {
            landscape.runPendingCallbacks(false, true)
        }
    }

    /**
     * Runs the landscape's pending callbacks with reload set and the given force flag, then
     * refreshes the UI at once.
     */
    private fun reloadLandscape(force: Boolean) {
        landscape.runPendingCallbacks(true, force)
        updateUi()
    }

    /**
     * While the content task has an error, listens for network changes so the landscape can be reloaded.
     */
    private fun updateConnectionStatus() {
        val contentTask = landscape.contentTask

        // Registers while the task has an error and unregisters once it has none; the flag keeps
        // both directions idempotent.
        if (contentTask.error != null) {
            if (!connectionPending) {
                connectionPending = true
                NetworkMonitor.events.add(::onConnectionChange)
            }
        } else if (connectionPending) {
            connectionPending = false
            NetworkMonitor.events.remove(::onConnectionChange)
        }
    }

    /**
     * Disconnection events are ignored. The first connected event unregisters the listener and
     * posts a forced reload to the stage's thread controller instead of reloading inline.
     */
    private fun onConnectionChange() {
        if (!NetworkMonitor.isConnected) {
            return
        }
        if (connectionPending) {
            connectionPending = false
            NetworkMonitor.events.remove(::onConnectionChange)
        }
        checkNotNull(stage).threadController.postTask { reloadLandscape(true) }
    }

    private fun updateUi() {
        val contentTask = landscape.contentTask
        val landscapeRenderer = landscapeNest.landscape
        val stage = checkNotNull(landscapeNest.stage)
        val densityFactor = stage.ui.scale
        // The label wraps 20 density units inside the screen width; for example, 1080 at scale 2
        // gives 1040.
        checkNotNull(messageLabel.label).maxWidth = DeviceInfo.screenWidth - 20 * densityFactor
        val error = contentTask.error
        val landscapeInfo = landscapeRenderer.info
        // The name comes from the nest's landscape info and is null when no info is loaded; the
        // title then omits the quoted name.
        val landscapeId = if (landscapeInfo != null) landscapeInfo.manifest.name else null
        val messageVisible: Boolean
        // With an error, the text is "Landscape" plus the translated name, then either the
        // translated error message on a new line or " Error". While running, it shows the loading
        // text, and otherwise the message is hidden.
        if (error != null) {
            var msg = LocalizedStrings.translate("Landscape")
            if (landscapeId != null) {
                msg += " \"" + LocalizedStrings.translate(landscapeId) + "\""
            }
            val key = error.message
            if (key != null) {
                msg = """
                    $msg
                    ${LocalizedStrings.translate(key)}
                    """.trimIndent()
            } else {
                msg += " " + LocalizedStrings.translate("Error")
            }
            messageLabel.setLabelText(msg)
            messageVisible = true
        } else if (!contentTask.isRunning) {
            messageVisible = false
        } else {
            messageLabel.setLabelText(LocalizedStrings.translate("Loading landscape..."))
            messageVisible = true
        }
        messageLabel.isVisible = messageVisible
        // The bar shows only while the task runs without error, and the retry button shows exactly
        // when there is an error.
        progressBar.isVisible = contentTask.isRunning && error == null
        val progress = contentTask.units / contentTask.totalUnits.toFloat()
        progressBar.progress = (if (progress.isNaN()) 0f else progress) * 100
        var retryVisible = false
        if (error != null) {
            retryVisible = true
        }
        // An error without an errorEvent throws in debug builds; in other builds it is logged with
        // the error's stack and a limited log.
        if (error != null && contentTask.errorEvent == null) {
            val isFinished = contentTask.isFinished
            val stackText = formatStackTrace(error)
            val logText = MpLogger.buildLimitedLog()
            val text = """
                    error=${error}, contentTask.isFinished()=${isFinished}, landscape=${landscape}, error.constructionStack...
                    ${stackText}
                    log...
                    ${logText}
                    """.trimIndent()
            if (CoreConfig.isDebug) {
                throw IllegalStateException("LandscapePanel, contentTask.getErrorEvent() is null, $text")
            }
            CoreConfig.logError("LandscapePanel, contentTask.getErrorEvent() is null", text)
        }
        retryButton.isVisible = retryVisible
        // The panel is visible only when a message is shown and hidden is false.
        val visible = if (!hidden) messageVisible else false
        isVisible = visible
        // The layout is invalidated and validated at once, so changes in text and visibility take
        // effect in the same call.
        invalidateLayout()
        validate()
    }

    companion object {
        /**
         * The padding scales with density, for example 8 at a scale of 2.
         */
        private fun createLayout(stage: PixiStage): VerticalLayout {
            val densityFactor = stage.ui.scale
            val verticalLayout = VerticalLayout().apply {
                horizontalAlign = 5
                setPadding(4 * densityFactor)
            }
            return verticalLayout
        }
    }
}
