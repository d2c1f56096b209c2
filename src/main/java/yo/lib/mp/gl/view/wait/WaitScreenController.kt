/*
 * Shows a WaitScreen while tasks run and hides it once none remain. Each task becomes a child of
 * one watcher CompositeTask, which is the screen's task; addTask shows the screen at once or after
 * a fade-in, then adds and starts the task. When the watcher finishes, deferred passes confirm it
 * has no children before fading the screen out, and the hide callback clears running and fires
 * finishSignal. attach feeds the renderer's texture tasks through addTask, and an optional
 * watchdog reports a screen that stays up.
 */
package yo.lib.mp.gl.view.wait

import rs.core.App
import rs.core.CoreConfig
import rs.core.MpLogger
import rs.core.RsRunnable
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.core.service.CrashReporter
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.thread.Deferrer
import rs.core.time.RsTimer
import rs.lib.mp.pixi.StageRenderer
import yo.lib.mp.model.YoModel

class WaitScreenController(private val renderer: StageRenderer) {
    private var running = false
    private var attached = false
    val startSignal = FunctionSignal<Any?>()
    val finishSignal = FunctionSignal<Any?>()
    var name: String = "empty"
    val container = WaitScreen()
    private val watcherTask = CompositeTask().also {
        it.name = "WatcherTask, " + it.name
        it.isWatcher = true
        container.setTask(it)
    }
    var watchdogEnabled = false
    private var watchdog: RsTimer? = null

    private val startHandler: (TaskEvent) -> Unit = {
        startWatchdog()
    }

    /**
     * Does nothing unless watchdogEnabled; the timer is built once with its timeout listener,
     * restarted on each watcher start and dropped when the watcher finishes.
     */
    private fun startWatchdog() {
        if (!watchdogEnabled) return

        var t = watchdog
        if (t == null) {
            t = RsTimer(20000L, 1)
            t.tickEvent.addDynamicListener(WatchdogTimeoutListener(this))
            watchdog = t
        }
        t.start()
    }

    private val finishListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            watchdog?.cancel()
            watchdog = null
            postRemovalCheck()
        }
    }

    private val hideCallback: WaitScreen.FinishCallback = HideCallback(this)

    /**
     * Reads the texture manager's current task, which must be non-null, and queues it to addTask
     * on the screen's thread; the finish listener added here only removes itself.
     */
    private val taskAddedListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val task = renderer.textureManager.currentTask ?: throw IllegalStateException("Required value was null.")
            container.threadController.postLater(AddTaskRunnable(task, this@WaitScreenController)::run)
            task.onFinishSignal.addListener(TaskFinishUnsubscriber(task))
        }
    }

    init {
        watcherTask.onStartSignal.subscribe(startHandler)
        watcherTask.onFinishSignal.addListener(finishListener)
        container.fadeDuration = 0.3f
        container.isVisible = true
        container.invalidate()
    }

    private fun onStop() {
        if (!this.running) {
            severe("WaitScreenController.onFinish(), not running, name=$name")
            return
        }
        this.running = false
        this.finishSignal.fire(null)
    }

    /**
     * Needs a current App controller; its queue is applied and the emptiness check waits through
     * several postLater passes, so a task added to the watcher meanwhile keeps the screen up.
     */
    private fun postRemovalCheck() {
        val t = App.currentControllerOrNull() ?: throw IllegalStateException("Required value was null.")
        val s = t.queue
        s.scheduleApply()
        s.postLater { checkChildrenLater(s) }
    }

    private fun checkChildrenLater(s: Deferrer) {
        s.postLater { checkChildrenOnRender(s) }
    }

    private fun checkChildrenOnRender(s: Deferrer) {
        // Third deferred pass before checking whether any watched task remains.
        s.postLater  {
            removeContainerIfEmpty()
        }
    }

    /**
     * The hide callback stops the controller once the fade-out completes.
     */
    private fun removeContainerIfEmpty() {
        if (container.isDisposed) return
        if (watcherTask.children.size != 0) return
        container.hideAnimated(hideCallback)
    }

    private fun onStart() {
        if (this.running) {
            severe("WaitScreenController.onStart(), already running, name=$name")
            return
        }
        this.running = true
        this.startSignal.fire(null)
    }

    /**
     * Whenever the renderer should draw, immediate is forced on. Finished tasks are ignored, and
     * the first task after a stop fires startSignal.
     */
    fun addTask(
        task: Task2,
        immediate: Boolean
    ) {
        var immediate = immediate

        if (renderer.shouldDraw()) {
            immediate = true
        }
        if (task.isFinished) {
            return
        }
        if (!this.running) {
            onStart()
        }
        // The task joins the watcher now, but its start is deferred to the screen's thread and
        // then to the task's own thread.
        if (immediate) {
            container.showImmediately()
            watcherTask.add(task)
            container.threadController.postLater(TaskStarterRunnable(task, this)::run)
            return
        }
        container.showAnimated(TaskVisibilityCallback(task, this))
    }

    /**
     * The watcher is cancelled and its finish listener removed only if attach ran; a running
     * watchdog is cancelled so it cannot report after disposal.
     */
    fun dispose() {
        container.dispose()
        renderer.textureManager.taskSignal.removeListener(this.taskAddedListener)
        if (attached) {
            watcherTask.cancel()
            watcherTask.onFinishSignal.removeListener(this.finishListener)
        }
        var t = watchdog
        if (t != null) {
            if (t.isRunning) {
                t.cancel()
            }
            watchdog = null
        }
    }

    val isRunning: Boolean
        get() = this.running

    fun attach() {
        attached = true
        container.locationManager = YoModel.locationManager
        renderer.textureManager.taskSignal.addListener(this.taskAddedListener)
    }

    /**
     * A task cancelled while its start was queued is taken out of the watcher; otherwise it starts
     * on its own thread unless already finished or running.
     */
    private class TaskStarterRunnable(
        private val task: Task2,
        private val controller: WaitScreenController
    ) : RsRunnable {
        override fun run() {
            if (task.isCancelled) {
                controller.watcherTask.remove(task)
                return
            }
            task.threadController.postTask { startTaskIfReady(task) }
        }

        private fun startTaskIfReady(task: Task2) {
            if (task.isFinished || task.isRunning) return
            task.start()
        }
    }

    private class TaskVisibilityCallback(
        private val task: Task2,
        private val controller: WaitScreenController
    ) : WaitScreen.FinishCallback {
        /**
         * After the fade-in, a still-live task is added and started, and an alpha other than 1 is
         * recorded. If the watcher is then empty, as when the task ended during the fade, the
         * screen fades out again.
         */
        override fun onFinished(finished: Boolean) {
            if (!task.isCancelled && !task.isFinished) {
                if (controller.container.alpha != 1f) {
                    CrashReporter.recordException(
                        IllegalStateException("unexpected condition, this.name=${controller.name}")
                    )
                }
                controller.watcherTask.add(task)
                if (!task.isRunning) {
                    task.start()
                }
            }
            if (controller.watcherTask.children.size == 0) {
                controller.container.hideAnimated(controller.hideCallback)
            }
        }
    }

    /**
     * An unfinished hide leaves the controller running, so finishSignal fires only after a
     * completed fade-out.
     */
    private class HideCallback(private val controller: WaitScreenController) : WaitScreen.FinishCallback {
        override fun onFinished(finished: Boolean) {
            if (!finished) {
                return
            }
            controller.onStop()
        }
    }

    private class AddTaskRunnable(
        private val task: Task2,
        private val controller: WaitScreenController
    ) : RsRunnable {
        override fun run() {
            if (task.isFinished) return
            controller.addTask(task, true)
        }
    }

    private class TaskFinishUnsubscriber(private val task: Task2) : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            onTaskFinished(value as TaskEvent)
        }

        fun onTaskFinished(value: TaskEvent) {
            task.onFinishSignal.removeListener(this)
        }
    }

    private class WatchdogTimeoutListener(private val controller: WaitScreenController) : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            onWatchdogFired(value as RsTimer)
        }

        /**
         * Builds a report from the watcher and a limited log; debug mode only logs it, otherwise
         * throwOnStuck throws it, and failing both it goes to the crash reporter with the text
         * attached.
         */
        fun onWatchdogFired(value: RsTimer) {
            val m = controller.watcherTask
            val logText = MpLogger.buildLimitedLog()
            val msg = """
     WaitScreen stuck, myWatcherTask...
     $m
     log...
     $logText
     """.trimIndent()
            when {
                CoreConfig.debug -> severe(msg)
                CoreConfig.throwOnStuck -> throw RuntimeException(msg)
                else -> CrashReporter.let {
                    it.setString("text", msg)
                    it.recordException(IllegalStateException("WaitScreen stuck"))
                }
            }
        }
    }
}
