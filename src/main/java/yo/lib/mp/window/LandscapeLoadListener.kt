/*
 * Finish callback for one landscape load task: it logs the task's error, records in the preload's
 * landscape context whether the extended layout applies, disposes the task, and on the GL thread
 * completes the preload's mainLoadLandscapeTask watcher.
 */
package yo.lib.mp.window

import rs.core.App
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.lib.mp.gl.landscape.core.LandscapeTask

class LandscapeLoadListener(
        private val landscapeTask: LandscapeTask,
        private val preloadTask: WindowPreloadTask,
        private val extendedLayout: Boolean,
        private val landscapeId: String
        ) : Task2.FinishCallback {

    override fun onFinish(event: TaskEvent) {
        val error = landscapeTask.error
        if (error != null) {
            severe("$landscapeId, Landscape load error: ${error.details}")
        }
        // Extended layout needs both the request and a successful load; for example, true
        // requested with a failed load gives false.
        preloadTask.landscapeContext.extendedLayout = extendedLayout && landscapeTask.isSuccess

        val glThread = App.glThread
        glThread.postTask {
            finishMainLoad(preloadTask)
        }
        landscapeTask.dispose()
    }

    private fun finishMainLoad(task: WindowPreloadTask) {
        // Nothing is done once the preload has finished, and a cancelled watcher is not completed.
        if (task.isFinished) {
            return
        }
        if (!task.mainLoadLandscapeTask.isCancelled) {
            task.mainLoadLandscapeTask.done()
        }
    }

}
