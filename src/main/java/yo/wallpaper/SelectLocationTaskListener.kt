/*
 * Finish callback for SelectLocationTask: clears the controller's reference only when it still
 * points at this task. Then, unless the task failed or was cancelled, it updates the GL queue and
 * posts LocationSelectedRunnable.
 */
package yo.wallpaper

import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.RsSystemContext
import yo.lib.mp.window.SelectLocationTask

public class SelectLocationTaskListener(private val controller: WallpaperController) : Task2.FinishCallback {
    override fun onFinish(event: TaskEvent) {
        val task = event.task as SelectLocationTask
        if (task == controller.selectLocationTask) controller.selectLocationTask = null
        val errorFlag = task.error != null || task.isCancelled
        if (errorFlag) return
        controller.engine.glThreadController.queue.update()
        RsSystemContext.getInstance().threadController.postTask(LocationSelectedRunnable(controller)::run)
    }
}
