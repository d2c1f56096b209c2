/*
 * A Task2 whose start step does no work of its own.
 */
package rs.core.task

class NoOpTask(options: TaskOptions? = null) : Task2() {
    override fun doStart() {
    }

    interface TaskOptions
}
