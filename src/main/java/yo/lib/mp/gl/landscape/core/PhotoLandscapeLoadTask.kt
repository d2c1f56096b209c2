package yo.lib.mp.gl.landscape.core

import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.photo.PhotoLandscape
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Builds the photo landscape for landscapeId (a file or server url): takes a copy of the
 * collection's info, whose manifest is read from the landscape's folder or server when missing;
 * initializes the landscape, then preloads it as a child task. The landscape comes from the context's photo builder when one is registered.
 */
class PhotoLandscapeLoadTask(context: LandscapeContext, landscapeId: String) : LandscapeTask(context, landscapeId) {
    private lateinit var info: LandscapeInfo
    private var built = false

    init {
        name = "PhotoLandscapeLoadTask, landscapeId=$landscapeId"
    }

    override fun doInit() {
        super.doInit()
        // The collection's info belongs to the main thread: the landscape reads a copy synced to it
        // (its manifest loaded there first when missing), as LandscapeLoadTask's does, which hands
        // on its changes on this thread.
        info = LandscapeInfo(landscapeId)
        val syncTask = info.syncToMainInfo()
        syncTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (syncTask.isSuccess) build()
            }
        }
        add(syncTask, false)
    }

    private fun build() {
        val landscape = landscapeContext.listener?.invoke(landscapeId) as? PhotoLandscape ?: PhotoLandscape(landscapeId)
        this.landscape = landscape
        landscape.initialize(landscapeContext, info)
        built = true
        add(landscape.createPreloadTask(), false)
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        // Only a landscape that reached initialize() is disposed on cancel.
        if (isCancelled && built) landscape.dispose()
    }
}
