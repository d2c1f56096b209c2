package rs.core.task

/**
 * Event that carries the wrapped task under the fixed name "newTask".
 */
class NewTask(private val task: Task2) : TaskEvent(TASK_NAME) {
    override fun getTask(): Task2 {
        return task
    }

    companion object {
        private const val TASK_NAME: String = "newTask"
    }
}
