/*
 * Loads one landscape as a composite task. It finds a builder for the id, falling back to the
 * default landscape id when none exists, and syncs a LandscapeInfo. It then builds, initializes
 * and preloads the landscape through child tasks. On finish it logs the load time, and it disposes
 * the landscape if the task was cancelled after loading.
 */
package yo.lib.mp.gl.landscape.core

import rs.core.App
import rs.core.log
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeLoadTask(context: LandscapeContext, landscapeId: String) : LandscapeTask(context, landscapeId) {
    private lateinit var glInfo: LandscapeInfo
    private var landscapeLoaded = false

    init {
        name = "LandscapeClassLoadTask, landscapeId=" + landscapeId
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (landscapeLoaded) {
            log("[" + landscape.renderer.name + "] \"" + checkNotNull(landscape.info).manifest.name + "\" landscape load time: " + (App.getMillis() - startMs) / 1000f + " sec")
        }
        // landscapeLoaded is set only after initialize, so a cancel before that leaves nothing of
        // this task's to dispose.
        if (isCancelled && landscapeLoaded) {
            landscape.dispose()
        }
    }

    override fun doInit() {
        super.doInit()

        val landscapePart = landscapeContext.landscapePart
        var provider = landscapePart.getBuilder(landscapeId)
        if (provider == null) {
            severe("landscape not found, id=" + landscapeId)
            // The task's own landscapeId is replaced, so the info and the log line refer to the
            // default landscape, not the requested one.
            landscapeId = YoModel.landscapeManager.defaultLandscapeId
            provider = landscapePart.getBuilder(landscapeId)
            checkNotNull(provider) { "landscape not found landscapeId=" + landscapeId + ", defaultLandscapeId=" + YoModel.landscapeManager.defaultLandscapeId }
        }
        val info = LandscapeInfo(landscapeId)
        glInfo = info
        val landscapeInfoTask = info.syncToMainInfo()
        landscapeInfoTask.onFinishCallback = LandscapeSyncListener(landscapeInfoTask, this, provider)
        add(landscapeInfoTask, false)
    }

    private class LandscapeSyncListener(private val syncTask: Task2, private val loadTask: LandscapeLoadTask, private val provider: () -> Any?) : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            // A failed info sync builds no landscape and leaves landscapeLoaded false, so doFinish
            // neither logs nor disposes.
            if (!syncTask.isSuccess) return
            loadTask.landscape = provider.invoke() as Landscape
            if (loadTask.landscape.isDisposed || loadTask.landscapeContext.locationState.isDisposed()) return
            check(!loadTask.glInfo.manifest.views.isEmpty())
            loadTask.landscape.initialize(loadTask.landscapeContext, loadTask.glInfo)
            loadTask.landscapeLoaded = true
            val preloadTask = loadTask.landscape.createPreloadTask()
            loadTask.add(preloadTask, false)
        }
    }
}
