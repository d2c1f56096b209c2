/*
 * Runs the given callback when started, then reports the task as done.
 */
package rs.core.task

class CallbackTask(private val callback: () -> Unit) : Task2() {
    override fun doStart() {
        callback()
        done()
    }
}
