package rs.core.task

/**
 * Runs at most maxChildren child tasks at once; further tasks wait until a child finishes.
 */
class LimitedTaskQueue(private var maxChildren: Int) : CompositeTask() {
    private val pendingTasks = ArrayList<Task2>()


    fun enqueue(task: Task2) {
        // The controller is started so added children can run.
        threadController.start()
        if (children.size < maxChildren) {
            add(task, false)
        } else {
            pendingTasks.add(task)
        }
    }

    override fun doChildFinish(childTask: Task2) {
        if (pendingTasks.isEmpty()) {
            return
        }
        // Oldest pending task first, once a finished child frees a slot.
        val task = pendingTasks.removeAt(0)
        add(task, false)
    }
}
