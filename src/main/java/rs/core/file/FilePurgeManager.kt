/*
 * Runs one purge task at a time, and only when no registered file tasks are running. schedulePurge
 * replaces any pending purge. The new purge starts at once if purgeTasks is idle; otherwise it
 * starts after purgeTasks finishes, and only if it is still the current purge. createPurgeWatchdog
 * guards the current purge with a timeout that reports an error.
 */
package rs.core.file

import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.TimeoutTask

object FilePurgeManager {

    val purgeTasks = CompositeTask()
    private var currentPurgeTask: Task2? = null

    init {
        purgeTasks.isWatcher = true
    }

    /**
     * Returns null when no purge is current; otherwise wraps it in a TimeoutTask of 5000 whose
     * state listener throws in debug builds and records the error otherwise.
     */
    fun createPurgeWatchdog(): TimeoutTask? {
        val purgeTask = currentPurgeTask ?: return null
        return TimeoutTask(5000, purgeTask).apply {
            finishIfChildIdle = true
            stateSignal.addDynamicListener(
                ObjectEventListener<Any?> {
                    val error = IllegalStateException("File purge timeout")
                    if (CoreConfig.IS_DEBUG) {
                        throw error
                    } else {
                        CrashReporter.recordException(error)
                    }
                }
            )
        }
    }

    /** The file tasks that are running, which a purge waits for. */
    fun runningFileTasks(): CompositeTask = purgeTasks

    /**
     * Only running tasks are accepted; a stopped one is described to the crash reporter and
     * rejected.
     */
    fun registerTask(task: Task2) {
        if (!task.isRunning()) {
            CrashReporter.setString("task", task.toString())
            throw IllegalStateException("Task is not running")
        }
        purgeTasks.add(task)
    }

    fun schedulePurge(purgeTask: Task2) {
        // The previous purge is cancelled even if it has already started.
        currentPurgeTask?.cancel()
        currentPurgeTask = purgeTask
        if (!purgeTasks.isRunning()) {
            startPurge()
            return
        }
        // If several purges are scheduled while file tasks run, each waits, but on finish only the
        // latest one starts and the older ones are cancelled.
        purgeTasks.onFinishSignal.addOnce {  cancelAndRestartPurge(purgeTask, it) }
    }

    private fun startPurge() {
        log("FilePurgeManager.purge()")
        // Ensures a purge task is started at most once.
        val currentPurgeTask = checkNotNull(currentPurgeTask)
        if (currentPurgeTask.isRunning()) {
            throw IllegalStateException("purge task running")
        }
        if (currentPurgeTask.isFinished()) {
            throw IllegalStateException("purge task finished")
        }
        currentPurgeTask.onFinishSignal.addOnce { onPurgeFinished(it) }
        currentPurgeTask.start()
    }

    private fun onPurgeFinished(event: TaskEvent) {
        log("FilePurgeManager, purge finished")
        // Clearing this makes createPurgeWatchdog return null and lets the next schedulePurge skip
        // the cancel.
        currentPurgeTask = null
    }

    private fun cancelAndRestartPurge(e: Task2, event: TaskEvent) {
        if (e !== currentPurgeTask) {
            e.cancel()
            return
        }
        startPurge()
    }


}
