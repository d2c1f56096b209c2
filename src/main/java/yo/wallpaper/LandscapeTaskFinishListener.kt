/*
 * Finish callback for an OpenLandscapeTask: disposes the task and clears the controller's
 * landscapeTask, so comparisons fall back to the shown landscape.
 */
package yo.wallpaper

import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask

public class LandscapeTaskFinishListener(private val task: OpenLandscapeTask,
                                         private val controller: WallpaperController) : Task2.FinishCallback {
    override fun onFinish(event: TaskEvent) {
        task.dispose()
        controller.landscapeTask = null
    }
}
