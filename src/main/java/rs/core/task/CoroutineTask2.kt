/*
 * Runs a Lifecycle's stop() on a coroutine on Dispatchers.Default, then posts its start() to the
 * controller unless cancel() came first. cancel() sets a flag that makes start() return early,
 * calls the controller's start(), and cancels the coroutine only once launch() has created the
 * job.
 */
package rs.core.task

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import rs.core.App
import rs.core.thread.ThreadHost

class CoroutineTask2(private val scope: CoroutineScope, val runnable: Lifecycle) {
    lateinit var job: Job
    private var cancelled = false
    var controller: ThreadHost = App.mainController()

    fun cancel() {
        cancelled = true
        controller.start()
        if (::job.isInitialized) {
            job.cancel()
        }
    }

    fun start() {
        if (cancelled) {
            return
        }
        controller.postTask { taskStartInit() }
    }

    private fun taskStartInit() {
        runnable.start()
    }

    fun launch() {
        job = scope.launch(Dispatchers.Default) {
            runnable.stop()
            start()
        }
    }
}
