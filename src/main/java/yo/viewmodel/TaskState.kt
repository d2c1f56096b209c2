package yo.viewmodel

/**
 * Only the factories create instances, and exactly one of isIdle, isRunning, isDone or isError is true.
 */
class TaskState private constructor(private val state: Int) {

    val isIdle get() = state == IDLE
    val isRunning get() = state == RUNNING
    val isDone get() = state == DONE
    /** The task failed (the screen offers a retry). */
    val isError get() = state == ERROR

    companion object Factory {
        private const val IDLE = 0
        private const val RUNNING = 1
        private const val DONE = 2
        private const val ERROR = 3

        /**
         * Each call makes a new object, so compare with the is-properties, not ==.
         */
        fun ofIdle(): TaskState {
            return TaskState(IDLE)
        }

        fun ofRunning(): TaskState {
            return TaskState(RUNNING)
        }

        fun ofDone(): TaskState {
            return TaskState(DONE)
        }

        fun ofError(): TaskState {
            return TaskState(ERROR)
        }
    }
}
