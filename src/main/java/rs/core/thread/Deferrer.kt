/*
 * Per-controller queue of deferred actions, run in batches. defer() appends an entry and posts a
 * single apply() pass unless one is already scheduled or running. apply() drains the queue round
 * by round, since actions may defer more work, and reports to the crash reporter when rounds run
 * long. cancelAction() flags a matching entry in the running batch and removes a queued one, both
 * matched by lambda identity. defer() and cancelAction() first call the controller's start(),
 * which checks the calling thread.
 */
package rs.core.thread

import rs.core.logDebug
import rs.core.service.CrashReporter

class Deferrer(private var threadController: ThreadHost) {
    private var scheduled = false
    private var applying = false
    private var cleared = false
    private val applyRunnable: () -> Unit = { apply() }

    private var queue: MutableList<DeferredEntry> = mutableListOf()

    private var running: MutableList<DeferredEntry> = mutableListOf()

    // Runs queued entries until the queue stays empty, giving up after MAX_RUN rounds.
    private fun apply() {
        scheduled = false
        applying = true
        var applyTime = 0
        while (queue.size != 0) {
            applyTime++
            applyQueue()
            // Checked after each round: with MAX_RUN 120, a queue that never empties stops after
            // round 121, so applyTime is 121 and the unstable report fires.
            if (applyTime > MAX_RUN) {
                break
            }
        }
        applying = false
        if (queue.size != 0) {
            val e1 = IllegalStateException("Deferrer.apply(), myQueue is not empty in the end, myQueue.length=" + queue.size)
            CrashReporter.Companion.recordException(e1)
            applyQueue()
            logDebug("after fix, myQueue.length=" + queue.size)
        }
        if (applyTime > MAX_RUN) {
            val e = IllegalStateException("Deferrer.apply(), too many steps, program is unstable, n=" + applyTime)
            CrashReporter.Companion.recordException(e)
        } else if (applyTime > THRESHOLD_CRASHLOG) {
            val e = IllegalStateException("Deferrer.apply(), many steps, be careful, n=" + applyTime)
            CrashReporter.Companion.recordException(e)
        }
    }

    private fun applyQueue() {
        // The queue is swapped out first, so entries deferred by actions in this batch wait for
        // the next round.
        val batch = queue
        queue = mutableListOf()
        // Exposing the batch lets cancelAction() flag an entry that has not run yet in this round.
        running = batch
        var i = 0
        val len = batch.size
        while (i < len) {
            val runnable = batch[i]
            if (!runnable.isCancelled) {
                runnable.action()
            }
            i++
        }
        running = mutableListOf()
    }

    fun defer(runnable: () -> Unit, name: String) {
        threadController.start()
        val action = DeferredEntry(runnable, name)
        queue.add(action)
        // While applying, the loop in apply() picks up the new entry, so no extra post is needed.
        if (!scheduled && !applying) {
            scheduled = true
            threadController.postLater(applyRunnable)
        }
    }

    /**
     * Runs the queued entries now, unless a run is already under way.
     */
    fun update() {
        if (!applying && queue.size != 0) apply()
    }

    fun scheduleApply() {
        threadController.postTask { apply() }
    }

    fun cancelAction(f: () -> Unit) {
        threadController.start()
        if (cleared) {
            return
        }
        for (runnable in running) {
            if (f === runnable.action) {
                runnable.isCancelled = true
                break
            }
        }
        var i = 0
        val len = queue.size
        while (i < len) {
            val runnable = queue[i]
            if (f === runnable.action) {
                break
            }
            i++
        }
        if (i == len) {
            return
        }
        queue.removeAt(i)
    }

    fun clear() {
        cleared = true
        queue.clear()
    }

    fun postLater(lambda: () -> Unit) {
        threadController.postLater(lambda)
    }

    companion object {
        private const val MAX_RUN = 120
        private const val THRESHOLD_CRASHLOG = 5
    }
}
