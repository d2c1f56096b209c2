/*
 * Wraps a Task2 as a task event named newTask that returns it.
 */
package rs.core.task

class NewTask(private val newTask: Task2) : TaskEvent(TASK_NAME) {
    override val task: Task2
        get() = newTask

    companion object {
        private const val TASK_NAME: String = "newTask"
    }
}
