package rs.core.task

import rs.core.App

/**
 * Runs doRun on the task scope; doRun leaves its outcome in result.
 */
abstract class CoroutineResultTask<T> : CoroutineTask(App.taskScope()) {
    open var result: T? = null
}
