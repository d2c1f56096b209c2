/*
 * Runs doRun through a CoroutineTask2 launched on the given scope and driven by a Lifecycle, with
 * doRun called from the lifecycle's onStop. onStart marks the task as started and applies any
 * error stored before that point; with isAutoFinish it also posts done once. done itself always
 * posts to the thread controller and sets wasDoneCalled, so the automatic done is skipped once
 * that has run.
 */
package rs.core.task

import kotlinx.coroutines.CoroutineScope
import rs.core.RsError

abstract class CoroutineTask(val scope: CoroutineScope) : Task2() {
    lateinit var execution: CoroutineTask2
    private var pendingError: RsError? = null
    var isAutoFinish = true
    private var wasDoneCalled = false
    private var wasStarted = false

    override fun doStart() {
        startExecution()
    }
    
    private fun startExecution() {
        threadController.start()
        val pool = object : Lifecycle() {
            override fun onStart() {
                if (isCancelled) return
                wasStarted = true
                val error = pendingError
                if (error != null) {
                    super@CoroutineTask.errorFinish(error)
                    return
                }
                if (isAutoFinish) {
                    threadController.postTask {
                        if (!wasDoneCalled) {
                            wasDoneCalled = true
                            done()
                        }
                    }
                }
            }

            override fun onStop() {
                invokeRun()
            }
        }
        execution = CoroutineTask2(scope, pool)
        execution.controller = threadController
        execution.launch()
    }

    private fun invokeRun() {
        doRun()
    }


    override fun doCancel() {
        threadController.start()
        execution.cancel()
    }

    /**
     * Runs instantaneous task
     */
    open fun doRun() {

    }

    /**
     * Call this method, when the coroutine processing is finished
     */
    override fun done() {
        threadController.postTask {
            wasDoneCalled = true
            super@CoroutineTask.done()
        }
    }

    override fun errorFinish(error: RsError) {
        // Before the lifecycle reaches onStart, an error is stored and applied there.
        if (isFinished || wasStarted) super.errorFinish(error)
        else this.pendingError = error
    }

    /**
     * Restarts the execution after an error
     */
    override fun doRetry(inputTask: Boolean) {
        // Clearing these flags lets the new execution store early errors and auto-finish again.
        pendingError = null
        wasDoneCalled = false
        wasStarted = false
        startExecution()
    }

}
