/*
 * Runs a set of child tasks as one task, with each child either in the pool, where it runs
 * alongside the others, or in a queue, where a successive child waits until the pool is empty.
 * Adding is posted to this task's thread controller. It records the child's params by uin in
 * taskDataMap and subscribes this task to the child's start, progress, label, error and finish
 * signals. Those handlers post back to the same controller, where progress and label are rebuilt
 * from the children, errors are forwarded upward, and each finish leaves the pool and pulls the
 * next queued child. The task calls done once the pool and queue are both empty; in watcher mode
 * it restarts itself when a task is added and does not fail on a child's error or cancellation.
 */
package rs.core.task

import rs.core.App
import rs.core.CoreConfig
import rs.core.RsError
import rs.core.Task2 as Runnable2
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.locale.LocalizedStrings
import rs.core.logDebug
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.util.TextUtil

/**
 * Runs any number of tasks depends on configuration. This is some kind of a pool of tasks
 * Things that can be configured for any task in a pool:
 * 1) Run strategy (in parallel, or one after another)
 * 2) Error strategy (fail task on error, or continue if error occurs)
 */
open class CompositeTask : Task2() {

    /**
     * Children counted by refreshProgress: the children already running when doStart runs, plus
     * every child that later fires its start signal.
     */
    private var trackedTasks: MutableList<Task2> = mutableListOf()
    /**
     * Children that are running or allowed to run now; the composite can only reach done once this
     * list and the queue are both empty.
     */
    private var pool: MutableList<Task2> = mutableListOf()
    /**
     * Successive children waiting for the pool to empty; startNextQueued moves them over one at a
     * time, in order.
     */
    private var queue: MutableList<Task2> = mutableListOf()
    /**
     * Snapshot of the pool taken in doStart, consumed one task per runStartQueue step.
     */
    private var startQueue: MutableList<Task2>? = null
    /**
     * True only while doInit runs, so addToPool2 pools children added then without starting them;
     * runStartQueue starts them afterwards.
     */
    private var isInitializing = false
    /** How many tasks have finished. N.B. Don't confuse with pool or queue size. */
    private var finishedTaskCount = 0
    private var isDebugChildTracking = false

    /**
     * Params of each added child keyed by its uin; read for skipError on error and finish, and
     * dropped when the child finishes or is removed.
     */
    private var taskDataMap = HashMap<Int, HashMap<String, String>>()
    /**
     * A watcher starts itself when a task is added, does not start pooled children itself, removes
     * children as they finish and does not fail on their errors or cancellation.
     */
    var isWatcher = false


    /**
     * Set once in init and reused, so the same function instance is either run directly or passed
     * to postLater.
     */
    private lateinit var processStartQueue: () -> Unit
    /**
     * Handlers are kept as fields so subscribeChild and unsubscribeChild pass the same lambda
     * instances.
     */
    private val onChildStart = { e: Event? -> handleChildStart(e) }
    private val onChildProgress = { e: Event? -> handleChildProgress(e) }
    private val onChildLabelChange = { e: Event? -> handleChildLabelChange(e) }
    private val onChildError = { e: Event? -> handleChildError(e) }
    private val onChildFinish = { e: Event? -> handleChildFinish(e) }
    /**
     * Fired by startChild for each child that is running once its start call returns.
     */
    private val onNewTaskSignal = FunctionSignal<NewTask>()

    init {
        processStartQueue = { runStartQueue() }
    }

    fun add(task: Task2) {
        add(task, false)
    }

    fun addOrNot(task: Task2?) {
        if (task != null) add(task)
    }

    /**
     * errorOk becomes skipError, and the mode is parallel unless DEBUG_ALL_SUCCESSIVE is set.
     */
    fun add(task: Task2, errorOk: Boolean) {
        add(task, errorOk, "parallel")
    }

    fun addOrNot(task: Task2?, errorOk: Boolean) {
        addOrNot(task, errorOk, "parallel")
    }

    /**
     * A null mode means successive here, unlike the shorter overloads, which pass parallel;
     * DEBUG_ALL_SUCCESSIVE turns every mode into successive.
     */
    fun add(task: Task2, skipError: Boolean, mode: String?) {
        val data = HashMap<String, String>()
        if (skipError) {
            data[KEY_SKIP_ERROR] = KEY_SKIP_ERROR
        }
        val modeToUse = if (DEBUG_ALL_SUCCESSIVE) "successive" else (mode ?: "successive")
        data[KEY_MODE] = modeToUse
        add(task, data)
    }

    fun addOrNot(task: Task2?, skipError: Boolean, mode: String?) {
        if (task == null) return
        add(task, skipError, mode)
    }

    /**
     * Adds any task into the custom task pool
     * @param params
     * mode: "successive" - the task waits in the queue while other tasks are in the pool,
     * "parallel" - the task runs together with the other tasks in the pool.
     * skipError: errors of the task do not fail this task.
     */
    fun add(task: Task2, params: HashMap<String, String>) {
        // Only posts the add, so when this returns the child is not yet in the pool or
        // taskDataMap; threadSwitchAdd does the work on this task's thread.
        threadController.postTask { threadSwitchAdd(task, params) }
    }

    fun remove(task: Task2) {
        check(!isDisposed) { "the task is disposed, task=$this" }
        removeChild(task)
        taskDataMap.remove(task.uin)

        // Signals are unsubscribed only when the task was pooled; a queued task is taken off the
        // queue here.
        queue.remove(task)
        if (pool.remove(task)) {
            unsubscribeChild(task)
        }
        // These checks fire only if the task was listed more than once; duplicates are reported,
        // not thrown.
        if (pool.contains(task)) {
            CrashReporter.recordException(
                IllegalStateException("Pool contains task, this=$this, task=$task")
            )
        }
        if (queue.contains(task)) {
            CrashReporter.recordException(
                IllegalStateException("Queue contains task, this=$this, task=$task")
            )
        }
    }

    /**
     * Runs doInit, tracks children that are already running, and either finishes at once when
     * nothing is pooled or queued, or starts the pooled children through runStartQueue.
     */
    override fun doStart() {
        // A disposed task is only reported; the start still goes on.
        if (isDisposed) {
            CrashReporter.setString("this", this.toString())
            CrashReporter.setString("name", name)
            CrashReporter.recordException(
                IllegalStateException("CompositeTask.doStart(), Task is already disposed")
            )
        }
        isInitializing = true
        doInit()
        isInitializing = false
        // If doInit has already finished this task, nothing is started.
        if (isFinished) return

        finishedTaskCount = 0

        for (t in children) {
            if (t.isRunning) {
                trackedTasks.add(t)
            }
        }
        refreshProgress()
        updateLabel()
        if (isFinished) return
        // With nothing pooled or queued, the task completes at once.
        if (pool.isEmpty() && queue.isEmpty()) {
            done()
            return
        }

        // Make a copy, in case pool changes while starting
        val startQueue = mutableListOf<Task2>()
        for (i in pool.indices) {
            startQueue.add(i, pool[i])
        }

        this.startQueue = startQueue
        // Starts the first child now; the remaining children are started one per step.
        processStartQueue()
    }

    /**
     * Error from one of the children
     */
    private fun handleChildError(e: Event?) {
        // Only children without skipError have their error forwarded; a missing params entry is
        // reported and the error is still forwarded.
        e as TaskEvent
        val task = e.task

        val data = taskDataMap[task.uin]
        if (data == null) {
            CrashReporter.recordException(
                IllegalStateException("CompositeTask.onChildError(), data is null, task=$task")
            )
        } else {
            if (task.error != null) {
                if (data.containsKey(KEY_SKIP_ERROR)) {
                    // Errors of this child are skipped, don't forward the error event
                    return
                }
            }
        }

        // Holds the child's error event open until ChildErrorRunnable decrements it, which happens
        // after this task's own error event completes.
        e.pendingCount = e.pendingCount + 1
        threadController.postTask { signalErrorEvent(task, e) }
    }

    /**
     * Runs on this task's thread and copies the child's error onto this task before its own
     * listeners see the event.
     */
    private fun signalErrorEvent(
        task: Task2,
        event: TaskEvent
    ) {
        // Fire our own error event, it will be considered finished when this event is finished
        val taskEvent = TaskEvent(TaskEvent.errorName())
        taskEvent.target = this
        error = task.error

        // Save the error event to match it with existing pending event
        errorEvent = taskEvent

        // When the parent decides how to process the error, notify both target and its parent
        taskEvent.completeAction = ChildErrorRunnable(taskEvent, task, event)
        taskEvent.errorCallback = ErrorResultListener(this, task, event)

        onErrorSignal.fire(taskEvent)
    }

    /**
     * Relays the retry decision made for this task's error event to the child's error event on the
     * child's thread, clearing this task's error first when clearError is set.
     */
    private class ErrorResultListener(
        private val it: CompositeTask,
        private val task: Task2,
        private val event: TaskEvent
    ) : TaskEvent.ErrorRetryCallback {

        override fun onRetry(
            clearError: Boolean,
            isRetry: Boolean
        ) {
            if (clearError) {
                it.error = null
            }

            // Pass the decision to the child's event on the child's thread
            task.threadController.postTask {
                notifyErrorResult(event, clearError, isRetry)
            }
        }

        private fun notifyErrorResult(
            event: TaskEvent,
            clearError: Boolean,
            retry: Boolean
        ) {
            // The child's event must carry its own callback; checkNotNull throws if it has none.
            checkNotNull(event.errorCallback).onRetry(clearError, retry)
        }
    }

    /**
     * Runs on this task's thread; a child owned by another thread controller is wrapped in
     * ThreadSwitchTask, and the wrapper, not the child, is pooled and tracked.
     */
    private fun threadSwitchAdd(task: Task2, params: HashMap<String, String>) {
        if (isDisposed) return
        if (task.threadController.isCurrentThread) {
            addChecked(task, params)
            return
        }

        // Wrap the task so that it runs on its own thread controller
        val threadTask = ThreadSwitchTask(task, "CompositeTask.threadSwitch for " + task.name)
        if (isWatcher) {
            // A watcher starts the wrapper at once and keeps it from finishing on its own.
            threadTask.setAllowFinish(false)
            threadTask.start()
        }
        addChecked(threadTask, params)
    }

    private fun unsubscribeChild(task: Task2) {
        task.onStartSignal.unsubscribe(onChildStart)
        task.onProgressSignal.unsubscribe(onChildProgress)
        task.onLabelChangeSignal.unsubscribe(onChildLabelChange)
        task.onErrorSignal.unsubscribe(onChildError)
        task.onFinishSignal.unsubscribe(onChildFinish)
    }

    /**
     * Finished children are dropped silently. Example: with the pool empty, successive child A
     * enters the pool and successive B is queued; parallel C joins A in the pool; B starts only
     * when A and C have both finished.
     */
    private fun addChecked(task: Task2?, params: HashMap<String, String>) {
        if (task == null) {
            CrashReporter.recordException(
                IllegalStateException("CompositeTask.add(), task missing, task")
            )
            return
        }
        if (task.isFinished) {
            return
        }
        val mode = params[KEY_MODE]
        // Only successive and parallel are accepted; any other value, including a missing mode, is
        // recorded and thrown.
        when (mode) {
            "successive" -> {
            }
            "parallel" -> {
            }
            else -> {
                CrashReporter.setString("mode", mode)
                throw IllegalArgumentException("CompositeTask.add(), unexpected mode")
            }
        }

        taskDataMap[task.uin] = params

        addChild(task)
        // A child that is already running always goes to the pool, whatever its mode.
        if (task.isRunning || "parallel" == mode) {
            if (pool.indexOf(task) != -1) {
                CrashReporter.setString("", task.toString())
                CrashReporter.setString("this", this.toString())
                CrashReporter.recordException(
                    IllegalStateException("CompositeTask.add(), task is added to the pool for the second time")
                )
            }
            addToPool2(task)
        } else if (mode == "successive") {
            if (pool.isEmpty()) {
                addToPool2(task)
            } else {
                queue.add(task)
            }
        }

        refreshProgress()
        updateLabel()
        // An idle watcher restarts itself, clearing its finished flag first.
        if (isWatcher && !isRunning) {
            if (isFinished) {
                // Contains finished tasks, they can't be reused
                isFinished = false
            }
            start()
        }
        // Pulls from the queue only when the pool is empty; otherwise it does nothing.
        startNextQueued()
    }

    /**
     * Adds the task to the pool, subscribes to its signals and starts it
     * when this task is running.
     */
    private fun addToPool2(task: Task2) {
        threadController.start()
        if (isDebugChildTracking) {
            logDebug("addToPool(), task=$task, this=$this")
        }
        if (task.isFinished) {
            CrashReporter.recordException(
                IllegalStateException("task is finished: $task, skipped")
            )
            return
        }
        pool.add(task)
        subscribeChild(task)
        // Children are started here only while this task runs and is neither a watcher nor inside
        // doInit; otherwise they stay pooled until runStartQueue reaches them or they are started
        // elsewhere.
        if (isRunning && !isWatcher && !task.isRunning && !isInitializing) {
            startChild(task)
        }
        refreshProgress()
    }

    private fun startChild(task: Task2) {
        task.start()
        // A child that is not running once start returns is not announced on onNewTaskSignal.
        if (!task.isRunning) return
        val newTask = NewTask(task)
        onNewTaskSignal.fire(newTask)
    }

    private fun subscribeChild(task: Task2) {
        task.onStartSignal.subscribe(onChildStart)
        task.onProgressSignal.subscribe(onChildProgress)
        task.onLabelChangeSignal.subscribe(onChildLabelChange)
        task.onErrorSignal.subscribe(onChildError)
        task.onFinishSignal.subscribe(onChildFinish)
    }

    private fun handleChildStart(e: Event?) {
        val task = (e as TaskEvent).task
        // From now on, this child's units count toward this task's progress.
        trackedTasks.add(task)
        if (pool.indexOf(task) == -1) {
            CrashReporter.recordException(IllegalStateException("Task started, but it does not belong to myPool"))
        }
    }

    private fun handleChildProgress(e: Event?) {
        if (!CoreConfig.isDebugMode) {
            // Outside debug mode, progress events that arrive once the controller is disposed are
            // dropped.
            if (threadController.isDisposed) return
        }
        // Progress is recomputed on this task's thread, not the child's.
        threadController.postTask { runProgressUpdate() }
    }

    /**
     * Hook for subclasses, called after a child finishes without failing this task and after the
     * next queued child has been pulled; it is not called when this task is cancelled or fails
     * because of the child.
     */
    open fun doChildFinish(childTask: Task2) {}

    private fun handleChildFinish(e: Event?) {
        val childTask = (e as TaskEvent).task
        threadController.postTask {
            processChildFinish(childTask)
        }
    }

    /**
     * Runs on this task's thread. A child missing from the pool after this task finished is
     * ignored; otherwise a missing child is reported. skipError children and watcher children
     * never fail this task; otherwise a child's error or cancellation finishes this task with an
     * error, the cancellation becoming an RsError named cancelled.
     */
    private fun processChildFinish(childTask: Task2) {
        unsubscribeChild(childTask)
        if (isWatcher) {
            removeChild(childTask)
        }
        if (isDisposed) {
            CrashReporter.recordException(IllegalStateException("CompositeTask.onChildFinish(), task has been disposed already"))
            return
        }
        val taskId = childTask.uin
        val params = taskDataMap[taskId]
        taskDataMap.remove(taskId)
        val indexOf = pool.indexOf(childTask)
        if (indexOf == -1) {
            if (isFinished) {
                return
            }
            CrashReporter.setString("task.name", childTask.name)
            CrashReporter.setString("name", name)
            CrashReporter.setBoolean("cancelled", isCancelled)
            CrashReporter.setBoolean("this.disposed", isDisposed)
            CrashReporter.recordException(
                IllegalStateException("CompositeTask.onChildFinish(), task not found in pool")
            )
            return
        }
        pool.removeAt(indexOf)
        // Counts every pooled child that finishes, whether or not this task goes on.
        finishedTaskCount++
        if (isCancelled) {
            return
        }
        var error = childTask.error
        if (params == null) {
            CrashReporter.setString("task.name", name)
            CrashReporter.setString("childTask.name", childTask.name)
            CrashReporter.setInt("childTask.hashCode", childTask.hashCode())
            CrashReporter.setInt("childTask.uin", childTask.uin)
            throw IllegalStateException("data is null")
        }
        when {
            params.containsKey(KEY_SKIP_ERROR) -> {
            }
            isWatcher -> {
            }
            error != null -> {
                errorFinish(error)
                return
            }
            childTask.isCancelled -> {
                if (!params.containsKey(KEY_SKIP_ERROR)) {
                    // Forward child cancellation
                    error = RsError("cancelled", LocalizedStrings.translate("Error"), "Child cancelled, child.name=" + childTask.name)
                    errorFinish(error)
                }
                return
            }
        }
        // The pool may now be empty, so this can start the next queued child or call done.
        startNextQueued()
        doChildFinish(childTask)
    }

    private fun handleChildLabelChange(e: Event?) {
        threadController.postTask(this::runLabelUpdate)
    }

    private fun runLabelUpdate() {
        updateLabel()
    }

    private fun runProgressUpdate() {
        if (isDisposed) {
            CrashReporter.recordException(
                IllegalStateException("CompositeTask.onChildProgress(), task has been disposed already")
            )
            return
        }
        refreshProgress()
    }

    /** Takes the label of the first pooled task that has one. */
    private fun updateLabel() {
        // With no pooled child the label is cleared; if no pooled child has a label, the previous
        // label is kept.
        if (pool.size == 0) {
            label = null
            return
        }
        for (t in pool) {
            val nextLabel = t.label
            if (nextLabel != null) {
                label = nextLabel
                break
            }
        }
    }

    /**
     * Example: tracked children at 2.5/10, NaN/5 and 3/4 give 5.5/14; the NaN child is skipped
     * entirely, so its 5 total units are not counted either. This calls super.progress because
     * this class's own progress override logs a severe message.
     */
    private fun refreshProgress() {
        var units = 0f
        var totalUnits = 0
        for (i in trackedTasks.indices) {
            val t = trackedTasks[i]
            if (t.units.isNaN() || t.totalUnits == 0) continue
            // Units are summed as floats, so fractional child units are kept.
            units += t.units
            totalUnits += t.totalUnits
        }
        super.progress(units, totalUnits)
    }

    override fun toString(): String {
        var out = "CompositeTask, name=$name"
        if (pool.size == 0) {
            out += ", no children"
            return out
        }
        val itr: Iterator<Task2> = pool.iterator()
        while (itr.hasNext()) {
            out += TextUtil.formatText("\nchild=" + itr.next())
        }
        return out
    }

    /**
     * Cancels children left in the pool when this task ends by error or cancellation; finishing
     * successfully with pooled children is only reported. The queue is dropped in both cases.
     */
    override fun doFinish(e: TaskEvent) {
        threadController.start()
        if (pool.size != 0) {
            if (error != null || isCancelled) {
                // The pool is swapped for a new list before the loop, so changes to the pool made
                // while children cancel do not disturb it; each child is unsubscribed before
                // cancel, so its finish never reaches processChildFinish.
                val clone: List<Task2> = pool
                pool = mutableListOf()
                val itr: Iterator<Task2> = clone.iterator()
                while (itr.hasNext()) {
                    val task = itr.next()
                    unsubscribeChild(task)
                    if (task.isCancellable) {
                        task.cancel()
                    }
                }
            } else {
                CrashReporter.recordException(
                    IllegalStateException("CompositeTask.doFinish(), successful finishing with running tasks")
                )
            }
            if (pool.size != 0) {
                CrashReporter.recordException(
                    IllegalStateException("CompositeTask.myPool.size() is not empty")
                )
            }
            queue = mutableListOf()
        }
        refreshProgress()
    }

    /**
     * The task stays needed while any child is pooled or queued.
     */
    override fun doNeed(): Boolean {
        return isNeed || pool.size != 0 || queue.size != 0
    }

    /**
     * Detaches all children from this task once it has finished and stops counting their progress.
     */
    override fun doAfterFinish() {
        for (task in children) {
            task.parent = null
        }
        children.clear()
        trackedTasks.clear()
    }

    override fun doDispose() {
        pool.clear()
        queue.clear()
        taskDataMap.clear()
        super.doDispose()
    }

    /**
     * Cancels pooled children the same way doFinish does, but here the queue is dropped even when
     * the pool is empty.
     */
    override fun doCancel() {
        if (pool.size != 0) {
            val clone: List<Task2> = pool
            pool = mutableListOf()
            for (i in clone.indices) {
                val task = clone[i]
                unsubscribeChild(task)
                if (task.isCancellable) {
                    task.cancel()
                }
            }
        }
        queue = mutableListOf()
    }

    /**
     * Hook for subclasses to add children before anything starts; children pooled during it are
     * started by runStartQueue, not at once.
     */
    protected open fun doInit() {}

    /**
     * Progress is derived by refreshProgress; outside calls are still applied but logged as
     * severe.
     */
    override fun progress(units: Float, totalUnits: Int) {
        super.progress(units, totalUnits)
        severe("CompositeTask.progress() is not expected to be called")
    }

    /**
     * Starts one task from the snapshot per call, then runs again: directly when the first pooled
     * task is a NoOpTask, otherwise through postLater on the App thread host's queue. Once the
     * snapshot is empty, startNextQueued takes over, which calls done if the pool and queue are
     * empty.
     */
    private fun runStartQueue() {
        val startQueue = startQueue ?: return
        if (startQueue.size == 0) return
        val task = startQueue.removeAt(0)
        // Children that finished or started in the meantime are skipped, and a watcher never
        // starts them here.
        if (!isWatcher && !task.isRunning && !task.isFinished) {
            startChild(task)
        }
        if (isFinished) {
            return
        }
        if (startQueue.size == 0) {
            startNextQueued()
            return
        }
        if (isFinished) {
            return
        }
        val deferrer = checkNotNull(App.threadHost).queue
        if (pool.size != 0 && pool[0] is NoOpTask) {
            processStartQueue()
        } else {
            deferrer.postLater(processStartQueue)
        }
    }

    /**
     * Acts only when the pool is empty: finished or cancelled queued children are removed and
     * passed over, the first remaining one enters the pool, and with none left the task calls
     * done. Example: queue [A finished, B] removes A and pools B.
     */
    private fun startNextQueued() {
        threadController.start()
        if (pool.size == 0) {
            var next: Task2? = null
            while (queue.size != 0) {
                val candidate = queue.removeAt(0)
                if (candidate.isFinished || candidate.isCancelled) {
                    // Do not re-run
                    remove(candidate)
                    continue
                }
                next = candidate
                break
            }
            if (next != null) {
                if (pool.indexOf(next) != -1) {
                    CrashReporter.recordException(
                        IllegalStateException("CompositeTask, task is added to the pool for the second time")
                    )
                }
                if (isCancelled) {
                    CrashReporter.recordException(IllegalStateException("TEMPORARY. CompositeTask cancelled. Do not start next task."))
                    return
                }
                addToPool2(next)
            } else if (!isFinished) {
                done()
            }
        }
    }

    /**
     * Because add only posts the insertion, the task is started here directly; when the posted add
     * runs, a running task goes into the pool whatever its mode, and one already finished is
     * skipped by addChecked.
     */
    protected fun startNewCoroutineTask(block: () -> Unit) {
        val task = object : CoroutineTask(App.scope) {
            override fun doRun() {
                block()
            }
        }
        add(task)
        if (!task.isRunning) {
            task.start()
        }
    }


    companion object {
        /**
         * skipError marks a child by the key's presence alone; its value is never read.
         */
        const val KEY_SKIP_ERROR = "skipError"
        const val KEY_MODE = "mode"

        /**
         * When true, every add except add(task, params) is forced to successive mode.
         */
        @JvmField
        var DEBUG_ALL_SUCCESSIVE = false
    }


    /**
     * Completes the child's error event on the child's thread after this task's event completes,
     * passing on whether this task's event was skipped and releasing the pending count added in
     * handleChildError.
     */
    private class ChildErrorRunnable(private val parentEvent: TaskEvent, private val task: Task2, private val event: TaskEvent) : Runnable2 {

        override fun run() {
            val doSkip = parentEvent.isSkipped
            task.threadController.postTask { completeEvent(doSkip, event) }
        }

        private fun completeEvent(doSkip: Boolean, event: TaskEvent) {
            if (doSkip) event.markSkipped()
            event.decrementPending()
        }
    }

}
