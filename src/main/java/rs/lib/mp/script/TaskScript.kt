package rs.lib.mp.script

import rs.core.task.Task2

/** Starts [task] and finishes when it does; a script ended first cancels the task. */
class TaskScript(val task: Task2) : Script() {

    override fun doStart() {
        task.onFinishSignal.add { finish() }
        task.start()
    }

    override fun doFinish() {
        if (task.isRunning()) task.cancel()
    }
}
