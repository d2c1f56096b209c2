/*
 * Gates actions on a task's finish: with no task or a finished task they run at once; otherwise
 * they run after the finish event, and an unstarted task is started.
 */
package rs.core.task

import rs.core.Action
import rs.core.Scheduler

class TaskGate(val task: Task2?): Scheduler() {
    override fun isActive(): Boolean = task?.isFinished ?: true
    override fun post(onReady: Action) {
        if(task == null) onReady.run()
        else if(task.isFinished) onReady.run()
        else {
            task.onFinishSignal.once { onReady.run() }
            if(!task.isStarted()) task.start()
        }
    }
}
