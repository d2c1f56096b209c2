/*
 * Runs work on another ThreadHost and mirrors its outcome on this task's own threadController.
 * doStart posts attachTarget to the target controller. There it either runs a runnable and posts
 * completion back, or builds or takes a target task, subscribes to its start, progress, error and
 * finish signals and starts it. The listeners hop back to this task's controller with postTask
 * before touching task state, while doFinish and doCancel post detaching and cancelling to the
 * target's controller.
 */
package rs.core.task

import rs.core.RsRunnable
import rs.core.event.ObjectEventListener
import rs.core.service.CrashReporter
import rs.core.thread.ThreadHost
import rs.core.util.StringUtil

class ThreadSwitchTask : Task2 {
    /**
     * When the target starts first, this task is started on its own thread too.
     */
    private val startListener: (TaskEvent) -> Unit = { this.onTargetStart(it) }

    private val progressListener = ProgressListener()

    /**
     * Subscribed to the target's error signal; onTargetProgress forwards the error.
     */
    private val errorListener: (TaskEvent) -> Unit = { this.onTargetProgress(it) }

    /**
     * Subscribed to the target's finish signal; onStartEvent relays the outcome.
     */
    private val finishListener = ::onStartEvent

    private var allowFinish = true
    var target: Task2? = null
        private set
    private var targetThreadController: ThreadHost? = null
    /**
     * Either Runnable or TaskBuilder can be set
     */
    private var runnable: RsRunnable? = null
    /**
     * Either Runnable or TaskBuilder can be set
     */
    private var targetBuilder: TaskBuilder? = null

    /**
     * The target is built lazily by attachTarget on the target thread.
     */
    constructor(targetThreadController: ThreadHost, targetTaskBuilder: TaskBuilder) {
        this.targetThreadController = targetThreadController
        this.targetBuilder = targetTaskBuilder
    }

    constructor(targetThreadController: ThreadHost, runnable: RsRunnable) {
        this.targetThreadController = targetThreadController
        this.runnable = runnable
    }

    constructor(target: Task2, name: String) : this(target) {
        this.name = name
    }

    /**
     * Takes the controller from the target and throws at once if it has none.
     */
    constructor(target: Task2) {
        this.target = target
        targetThreadController = target.threadController
        if (targetThreadController == null) throw IllegalStateException("targetThreadController is null")
    }

    /**
     * Builds a fresh error event with this task as its target and the target's error, then fires
     * it on this task's own signal; the completeAction and errorCallback carry listeners'
     * decisions back to the target thread and the original event.
     */
    private fun propagateError(event: TaskEvent) {
        val errorEvent = TaskEvent(TaskEvent.errorName())
        errorEvent.target = this
        val target = checkNotNull(this.target)
        error = target.error
        this.errorEvent = errorEvent


        errorEvent.completeAction = ErrorSignalRelay(errorEvent, target, event)
        errorEvent.errorCallback = ThreadSwitchErrorHandler(this, target, event)


        onErrorSignal.fire(errorEvent)
    }
    /**
     * Reads isSkipped here, then on the target thread marks the source event skipped if needed and
     * decrements its pending count, matching the increment from onTargetProgress.
     */
    class ErrorSignalRelay(private val event: TaskEvent, private val target: Task2, private val sourceEvent: TaskEvent) : RsRunnable {
        override fun run() {
            val n = event.isSkipped
            target.threadController.postTask { finishRetry(n, sourceEvent) }
        }

        private fun finishRetry(skip: Boolean, e: TaskEvent) {
            if (skip) {
                e.markSkipped()
            }
            e.decrementPending()
        }
    }
    /**
     * Clears this task's error at once when asked, then passes the same decision to the original
     * event's errorCallback on the target thread.
     */
    class ThreadSwitchErrorHandler(private val task: ThreadSwitchTask, private val target: Task2, private val event: TaskEvent) : TaskEvent.ErrorRetryCallback {
        override fun onRetry(clearError: Boolean, retry: Boolean) {
            if (clearError) {
                task.error = null
            }
            target.threadController.postTask { callErrorCallback(event, clearError, retry) }
        }

        private fun callErrorCallback(taskEvent: TaskEvent, clearError: Boolean, retry: Boolean) {
            checkNotNull(taskEvent.errorCallback).onRetry(clearError, retry)
        }
    }

    private fun onStartEvent(event: TaskEvent) {
        // A disposed controller would not run the post, so the event is dropped.
        if (threadController.isDisposed) return
        threadController.postTask { finishFromTarget() }
    }

    /**
     * Cancellation wins over an error, and an error over success; the isRunning check drops the
     * relay if this task has already finished.
     */
    private fun finishFromTarget() {
        if (!isRunning) return
        val target = checkNotNull(this.target)
        if (target.isCancelled) {
            cancel()
            return
        }
        val error = target.error
        if (error != null) {
            errorFinish(error)
            return
        }
        done()
    }

    private fun onTargetStart(event: TaskEvent) {
        if (threadController.isDisposed) return
        threadController.postTask { startTarget() }
    }

    private fun startTarget() {
        if (isFinished) return
        if (!isRunning) {
            start()
        }
    }

    fun setAllowFinish(allow: Boolean) {
        allowFinish = allow
    }

    /**
     * Runs on the target thread; a target that is not running is left as is.
     */
    private fun cancelTarget(task: Task2) {
        if (!task.isRunning) return
        task.cancel()
    }

    /**
     * Returns early in runnable mode, where no target is ever attached.
     */
    private fun detachTarget() {
        val target = this.target
        if (target == null) {
            return
        }
        target.onStartSignal.unsubscribe(startListener)
        target.onProgressSignal.removeListener(progressListener)
        target.onErrorSignal.unsubscribe(errorListener)
        target.onFinishSignal.unsubscribe(finishListener)
    }

    private fun attachTarget() {
        // Runs on the target's thread. If this task's controller is disposed, nothing could report
        // back, so the task cancels instead.
        if (threadController.isDisposed) {
            cancel()
            return
        }
        if (isCancelled) return
        // The runnable runs synchronously on the target thread; completion is posted to this
        // task's controller afterwards.
        if (runnable != null) {
            runnable!!.run()
            threadController.postLater { this.completeIfRunning() }
            return
        }
        if (targetBuilder != null) {
            // The builder is used once, so attaching again after building throws.
            if (target != null) throw IllegalStateException("target is not null")
            this.target = targetBuilder!!.build()
        }
        if (target == null) throw NullPointerException("target is null")
        // For an already finished target, its outcome is read directly on this task's thread
        // instead of subscribing.
        if (target!!.isFinished) {
            threadController.postLater { finishWithTarget(target!!) }
            return
        }
        target!!.onStartSignal.subscribe(startListener)
        target!!.onProgressSignal.addListener(progressListener)
        target!!.onErrorSignal.subscribe(errorListener)
        target!!.onFinishSignal.subscribe(finishListener)
        if (!target!!.isRunning) {
            target!!.start()
        }
    }

    private fun completeIfRunning() {
        if (!isRunning) return
        done()

    }

    private fun finishWithTarget(task: Task2) {
        if (!isRunning) return
        if (task.isCancelled) {
            cancel()
            return
        }
        val error = task.error
        if (error != null) {
            errorFinish(error)
            return
        }
        done()
    }

    /**
     * Raising pendingCount, e.g. from 0 to 1, is matched later by the decrementPending call in
     * ErrorSignalRelay.
     */
    private fun onTargetProgress(event: TaskEvent) {
        if (threadController.isDisposed) return
        event.pendingCount = event.pendingCount + 1
        threadController.postTask { propagateError(event) }
    }

    /**
     * In runnable mode there is no target, so cancelling affects only this task.
     */
    override fun doCancel() {
        val target = this.target ?: return
        checkNotNull(targetThreadController).postTask { cancelTarget(target) }
    }

    override fun doFinish(event: TaskEvent) {
        checkNotNull(targetThreadController).postLater { detachTarget() }

    }

    override fun doStart() {
        if (isFinished) {
            throw IllegalStateException("Already finished")
        }
        if (targetThreadController != null) {
            targetThreadController!!.postTask { attachTarget() }
        } else {
            CrashReporter.setBoolean("running", isRunning)
            CrashReporter.setBoolean("finished", isFinished)
            CrashReporter.setString("name", name)
            throw IllegalStateException("targetThreadController is null")
        }
    }

    override fun toString(): String {
        var string = "ThreadSwitchTask, name=$name"
        string += StringUtil.format("\n\ttarget=" + target)
        return string
    }

    /**
     * Copies the target's units and totalUnits onto this task on its own thread, dropping them
     * once this task is no longer running.
     */
    inner class ProgressListener : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val event = value


            if (threadController.isDisposed) return
            threadController.postTask { reportProgress(this@ThreadSwitchTask, event) }
        }

        private fun reportProgress(task: ThreadSwitchTask, event: TaskEvent) {
            if (!task.isRunning) return
            task.progress(event.units, event.totalUnits)
        }
    }
}
