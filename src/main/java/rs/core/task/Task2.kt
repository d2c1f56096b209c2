/*
 * Runs a unit of asynchronous work through a lifecycle of start, optional progress, error and
 * retry, and finish, and reports each stage to FunctionSignal listeners and one-shot finish
 * callbacks. A caller invokes start(), which asks doNeed() whether any work is needed, runs the
 * subclass's doStart() and fires the start event. The subclass later calls done() or
 * errorFinish(), and both lead to finish(). The flags isRunning, isFinished, isCancelled and
 * isInsideStart are shared by every entry point, and they decide which events fire and in what
 * order. A child task's error event can be forwarded to its parent, and the parent's retry
 * decision and completion are passed back to the child's event.
 */
package rs.core.task

import rs.core.App
import rs.core.CoreConfig
import rs.core.RsError
import rs.core.event.FunctionSignal
import rs.core.logMessage
import rs.core.service.CrashReporter
import rs.core.thread.ThreadHost

abstract class Task2 {

    /**
     * Handed to listeners on error and finish events. With retry=true it restarts the task, but
     * only while an error is still recorded. With retry=false it finishes the task unless the task
     * has already finished.
     */
    val errorRetryCallback: TaskEvent.ErrorRetryCallback = object : TaskEvent.ErrorRetryCallback {
        override fun onRetry(retry: Boolean, isImmediate: Boolean) {
            if (retry) {
                if (error == null) {
                    logMessage("Task.retry() skipped, task=" + this@Task2)
                    return
                }
                this@Task2.retry(isImmediate)
            } else {
                if (!this@Task2.isFinished) {
                    this@Task2.finish()
                }
            }
        }
    }
    @JvmField
    var onFinishCallback : FinishCallback? = null
    var onFinishCallbackFun: ((TaskEvent)->Unit)? = null
    var name : String? = null
    var label : String? = null
        set(value) {
            // Fires a labelChange event on every assignment, including assigning the same value
            // again.
            field = value
            val e = TaskEvent(TaskEvent.labelChangeName());
            e.target = this
            onLabelChangeSignal.fire(e);
        }
    var isRestartAllowed: Boolean = false

    /**
     * Set when dispose() is called during start(); start() does the disposal after doStart() and
     * the start event have run.
     */
    private var isDisposePending: Boolean = false

    protected var isDisposed : Boolean = false

    /**
     * Holds the result of need, captured by start(). While it is false, doStart() is skipped,
     * start() finishes the task at once, and finish() does not call doFinish().
     */
    protected var isNeed : Boolean = true
    @get:JvmName("isRunningValue")
    var isRunning = false
        protected set

    fun isRunning(): Boolean = isRunning

    @JvmField
    val onErrorSignal         = FunctionSignal<TaskEvent>();
    @JvmField
    val onStartSignal         = FunctionSignal<TaskEvent>();
    @JvmField
    val onProgressSignal      = FunctionSignal<TaskEvent>();
    @JvmField
    val onLabelChangeSignal   = FunctionSignal<TaskEvent>();
    val onBeforeRetrySignal   = FunctionSignal<TaskEvent>();
    @JvmField
    val onFinishSignal        = FunctionSignal<TaskEvent>();

    @get:JvmName("isFinishedValue")
    var isFinished = false
        protected set

    fun isFinished(): Boolean = isFinished
    var totalUnits = 0
        protected set
    /**
     * Last progress value reported through progress(); as a Float it can hold fractional units.
     */
    var units = 0f
        protected set
    val children: MutableList<Task2> = ArrayList()
    var parent : Task2? = null
    @get:JvmName("isCancelledValue")
    var isCancelled : Boolean = false
        protected set

    fun isCancelled(): Boolean = isCancelled
    /**
     * When false, errorFinish() finishes the task at once instead of offering an error event that
     * allows a retry.
     */
    var userCanRetryAfterError : Boolean = false
    var userCanCancel : Boolean = false
    var error : RsError? = null
        protected set
    var errorEvent : TaskEvent? = null
        protected set
    var startMs : Long = 0
        private set
    /**
     * True only while start() runs doStart() and fires its start event. finish() checks it to keep
     * events in order, and dispose() checks it to defer disposal.
     */
    private var isInsideStart: Boolean = false;
    /**
     * Taken at construction from the current thread host, or the default host when there is none.
     * errorFinishThreadSafe() posts work to it, and start() and cancel() start it.
     */
    var threadController: ThreadHost = App.currentThreadHost() ?: App.defaultThreadHost()
        protected set
    var isLogEnabled: Boolean = false;
    /**
     * Created at construction, so its stack trace shows where this task was built.
     */
    var constructionStack: Exception = Exception();

    var isProgressable: Boolean = true;

    /**
     * Lazily computed from hashCode()
     */
    val uin: Int by lazy { hashCode() }

    var isCancellable: Boolean = true;

    /**
     * True from start() onward, including after the task finishes, so a finished task still counts
     * as started.
     */
    fun isStarted(): Boolean {
        return isRunning || isFinished;
    }

    @get:JvmName("isStartedValue")
    val isStarted: Boolean get() = isStarted()

    fun addChild(task: Task2) {
        children.add(task)
        task.parent = this;
    }

    /**
     * Marks the task cancelled only once. Only a running task gets doCancel() and finish().
     * Cancelling before the start just sets the flag, and start() then clears it.
     */
    fun cancel() {
        threadController.start();
        if (!isCancellable) {
            throw IllegalStateException ("This task does not support cancel()");
        }
        if (!isCancelled) {
            isCancelled = true;
            if (isRunning) {
                doCancel();
                finish();
            }
        }
    }

    /**
     * When called from inside start(), disposal is deferred until start() returns.
     */
    fun dispose() {
        // Cancelling first lets a running task send its finish event before it is disposed. This
        // throws if the task is not cancellable.
        if (isRunning) {
            cancel();
        }
        if (isInsideStart) {
            isDisposePending = true;
            return;
        }
        disposeInternal()
    }

    /**
     * A call on an already finished task is reported together with the task's state and then
     * ignored, so the task does not finish twice.
     */
    open fun done() {
        if (isFinished) {
            CrashReporter.setString("Task.name", name)
            CrashReporter.setBoolean("isCancelled", isCancelled)
            CrashReporter.setBoolean("isError", error != null)
            CrashReporter.setString("task", toString())

            val error = IllegalStateException("Task.done() skipped because of isFinished==true")
            CrashReporter.recordException(error);
            return
        }
        // Clears any earlier error so that isSuccess() holds after the finish.
        error = null
        finish();
    }

    /**
     * Stores the error. onError() then either finishes the task directly or fires an error event
     * that lets listeners retry.
     */
    open fun errorFinish(error: RsError) {
        log("errorFinish: " + error);
        this.error = error;
        onError(error);
    }

    /**
     * Posts errorFinish() to the task's thread host, so this method can be called from another
     * thread.
     */
    fun errorFinishThreadSafe(error: RsError) {
        threadController.postTask({this.errorFinish(error)})
    }

    protected fun finish() {
        if (isFinished) {
            CrashReporter.recordException(IllegalStateException("Task.finish(), already finished, name=" + name));
            return;
        }

        // When doStart() finishes synchronously, start listeners are told first. start() then sees
        // isRunning as false and does not fire the start event a second time.
        if (isInsideStart) {
            val startEvent = TaskEvent(TaskEvent.startName());
            startEvent.target = this;
            onStartSignal.fire(startEvent);
        }
        isFinished = true;
        // Finishing a task that is neither running nor cancelled is reported, and the method stops
        // here before any callback or finish event.
        if ((!isRunning) && (!isCancelled)) {
            val error = IllegalStateException("Task.finish(), Task has not been started or started for the second time, name=" + name)
            CrashReporter.recordException(error);
            return;
        }
        isRunning = false;

        val finishEvent = TaskEvent(TaskEvent.finishName());
        finishEvent.target = this;
        finishEvent.errorCallback = errorRetryCallback;
        // doFinish() is skipped for a task whose doNeed() returned false at start. An exception
        // from doFinish() is recorded and rethrown, so no callback or finish event follows it.
        if (isNeed) {
            try {
                doFinish(finishEvent)
            } catch (e: Exception) {
                CrashReporter.recordException(e)
                throw e
            }
        }
        if (BENCH_ALL_TASKS_TIME) {
            val duration: Long = App.currentTimeMs() - startMs
            logMessage("Task.finish() " + this + ", time=" + duration)
        }

        // Each callback is cleared after it runs, so after a retry only onFinishSignal listeners
        // hear the next finish.
        val fc = onFinishCallback
        fc?.onFinish(finishEvent)
        this.onFinishCallback = null
        val fcf = onFinishCallbackFun
        fcf?.invoke(finishEvent)
        onFinishCallbackFun = null
        onFinishSignal.fire(finishEvent);
        doAfterFinish();
    }

    /**
     * While the task runs, returns the value decided at start(); otherwise asks doNeed() again.
     */
    val need: Boolean
        get() {
            if (isRunning) {
                return isNeed
            }
            return doNeed();
        }

    fun getStateAsString(): String {
        return "" + name + ": started=" + isStarted() + ", cancelled=" + isCancelled +
                ", finished=" + isFinished + ", running=" + isRunning + ", error=" + error;
    }

    fun hasName(): Boolean {
        return name != null;
    }

    /**
     * A cancelled task or one with an error counts as finished but not as successful.
     */
    fun isSuccess(): Boolean {
        return (isFinished) && (error == null) && (!isCancelled);
    }

    @get:JvmName("isSuccessValue")
    val isSuccess: Boolean get() = isSuccess()

    protected open fun log(message: String) {
        if (isLogEnabled) {
            logMessage(super.toString() + "::" + message);
        }
    }

    fun progress(units: Int, totalUnits: Int) {
        progress(units.toFloat(), totalUnits)
    }

    /**
     * Example: progress(3, 10) stores units=3.0 and totalUnits=10, then fires a progress event
     * that carries both values.
     */
    open fun progress(units: Float, totalUnits: Int) {
        this.units = units
        this.totalUnits = totalUnits
        doProgress(units, totalUnits.toFloat());
        val e = TaskEvent(TaskEvent.progressName());
        e.target = this;
        e.setUnitsValue(units);
        e.setTotalUnitsValue(totalUnits);
        onProgressSignal.fire(e);
    }

    fun removeChild(e: Task2?) {
        if (e == null) {
            return;
        }
        // A child that is not in the list is reported, and its parent is still cleared.
        if (!children.remove(e)) {
            CrashReporter.recordException(IllegalStateException("child not found, parent=" + this + ", child=" + e));
        }
        e.parent = null
    }

    /**
     * Re-fires a child's error as this task's own error event. The child event's pendingCount is
     * raised, so the child's completion waits until this event completes. ChildCompletion passes a
     * skip back to the child and lowers the count. RetryForwarder sends the retry decision to the
     * child event's callback.
     */
    protected fun retranslateOnError(childEvent: TaskEvent) {
        childEvent.pendingCount++;
        val errorEvent = TaskEvent(TaskEvent.errorName());
        this.error = childEvent.task.error;
        this.errorEvent = errorEvent;

        errorEvent.target = this;
        errorEvent.errorCallback = RetryForwarder(childEvent);
        errorEvent.completeAction = ChildCompletion(errorEvent, childEvent);

        onErrorSignal.fire(errorEvent);
    }

    /**
     * Puts the task back into the running state, then fires onBeforeRetrySignal and calls
     * doRetry(). The subclass must call done() or errorFinish() again to finish.
     */
    fun retry(isImmediate: Boolean) {
        error = null;
        errorEvent = null
        isRunning = true
        isFinished = false
        val retryEvent = TaskEvent(TaskEvent.retryName());
        retryEvent.target = this;
        onBeforeRetrySignal.fire(retryEvent);
        doRetry(isImmediate)
    }

    /**
     * Calls back at once if the task has already finished; otherwise calls back once, on the next
     * finish event.
     */
    fun runWhenFinished(callback: ((Task2) -> Unit)) {
        if (isFinished) {
            callback(this)
            return;
        }
        onFinishSignal.once({
            event: TaskEvent ->
            invokeCallback(callback, this, event)
        })
    }

    override fun toString(): String {
        if (name != null) {
            return name!!;
        }
        return super.toString()
    }

    /**
     * start if not running yet
     */
    fun startOrContinue(): Unit {
        if (isRunning) {
            return
        }
        start()
    }

    /**
     * A repeat start is recorded, or thrown when CoreConfig.throwOnRestart is set. If nothing is
     * thrown, the task restarts anyway and its error, cancellation and finished state are reset.
     */
    fun start() {
        if (isStarted() && (!isRestartAllowed)) {
            CrashReporter.setString("Task.name", name)
            CrashReporter.setBoolean("isCancelled", isCancelled)
            CrashReporter.setBoolean("isError", error != null)
            CrashReporter.setString("task", toString())
            val e = IllegalStateException("Task has already been started")
            if (CoreConfig.throwOnRestart) {
                throw  e
            }
            CrashReporter.recordException(e)
        }
        threadController.start();
        if (BENCH_ALL_TASKS_TIME) {
            logMessage("Task.start(), " + this);
        }
        startMs = App.currentTimeMs();
        error = null;
        isCancelled = false;
        if (isFinished) {
            isFinished = false;
        }
        // need is read here while isRunning is still false, so doNeed() decides. The exception is
        // a task already running under an allowed restart, which keeps its current isNeed.
        isNeed = need;
        val shouldStart = isNeed;
        isRunning = true;
        isInsideStart = true;
        if (shouldStart) {
            doStart();
        }
        // If doStart() has already finished the task, finish() has fired the start event, so it is
        // not fired here.
        if (isRunning) {
            val e = TaskEvent(TaskEvent.startName());
            e.target = this;
            onStartSignal.fire(e);
        }
        isInsideStart = false;
        // A task that is not needed still fires its start event, then finishes without calling
        // doFinish().
        if (!isNeed) {
            finish();
        }
        // Runs a dispose() that was requested during doStart() or by start listeners.
        if (isDisposePending) {
            disposeInternal();
        }
    }

    protected open fun doAfterFinish() {
    }

    protected open fun doCancel() {

    }

    protected open fun doDispose() {

    }

    protected open fun doFinish(e: TaskEvent) {

    }

    protected open fun doNeed(): Boolean {
        return true;
    }

    protected fun doProgress(units: Float, totalUnits: Float) {

    }

    protected open fun doRetry(isImmediate: Boolean) {

    }

    protected abstract fun doStart();

    /**
     * A second disposal throws only when CoreConfig.throwOnDoubleDispose is set; otherwise
     * doDispose() runs again.
     */
    private fun disposeInternal() {
        if (isDisposed) {
            if (CoreConfig.throwOnDoubleDispose) {
                throw RuntimeException("task is already disposed, this=" + this)
            }
        }
        isDisposed = true;
        doDispose();
        children.clear();
        parent = null;
    }

    /**
     * When retry is enabled, the error event's completeAction finishes the task once dispatch
     * completes. It does not do so if a listener skipped the event or the task is no longer
     * running.
     */
    private fun onError(e: Exception) {
        if (!userCanRetryAfterError) {
            finish();
            return;
        }
        if (!onErrorSignal.hasListeners()) {
            finish();
        }
        val errorEvent = TaskEvent(TaskEvent.errorName());
        errorEvent.completeAction = FinishIfRunning(errorEvent, this);

        errorEvent.target = this;
        errorEvent.errorCallback = errorRetryCallback;
        this.errorEvent = errorEvent;
        onErrorSignal.fire(errorEvent);
    }

    fun interface FinishCallback {
        fun onFinish(event: TaskEvent)
    }

    /**
     * Finishes the task if it is still running and the error event was not skipped.
     */
    class FinishIfRunning(private val event: TaskEvent, private val task: Task2) : rs.core.Task2 {
        override fun run() {
            if (!event.isSkipped) {
                if (task.isRunning) {
                    task.finish();
                }
            }
        }
    }

    /**
     * Passes a parent's retry decision down to the child's error event. It throws
     * IllegalStateException if that event has no callback.
     */
    class RetryForwarder(private val event: TaskEvent) : TaskEvent.ErrorRetryCallback {
        override fun onRetry(retry: Boolean, isImmediate: Boolean) {
            checkNotNull(event.errorCallback).onRetry(retry, isImmediate)
        }
    }

    /**
     * Completion action of a re-fired error event. It passes a skip on to the child's event and
     * releases the pending count taken in retranslateOnError().
     */
    class ChildCompletion(private val errorEvent: TaskEvent, private val childEvent: TaskEvent) : rs.core.Task2 {
        override fun run() {
            if (errorEvent.isSkipped) {
                childEvent.markSkipped()
            }
            childEvent.decrementPending()
        }
    }

    companion object {

        const val SUCCESSIVE = "successive"

        const val PARALLEL = "parallel"

        /**
         * if true - then start(), finish() messages will be displayed during execution
         */
        @JvmField
        var BENCH_ALL_TASKS_TIME = false;
        fun isFinishedOrNull(task: Task2?) : Boolean {
            return (task == null) || (task.isFinished);
        }

        /**
         * A null task counts as a success. Otherwise the callback receives isSuccess() once the
         * task finishes.
         */
        fun whenFinished(task: Task2?, callback: ((Boolean) -> Unit)) {
            if (task == null) {
                callback(true)
                return
            }
            task.runWhenFinished { task: Task2 ->
                notifySuccess(callback, task)
            }
        }

        private fun invokeCallback(callback: (Task2) -> Unit, task: Task2, event: TaskEvent): Unit {
            callback(task);
        }

        private fun notifySuccess(callback: (Boolean) -> Unit, task: Task2): Unit {
            callback(task.isSuccess())
        }
    }
}

