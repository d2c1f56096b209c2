package yo.lib.mp.gl.landscape.core

import rs.core.file.TextDiskLoadTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.photo.PhotoLandscape
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * Builds the photo landscape for landscapeId (a file or server url): takes a copy of the
 * collection's info, else reads its manifest from the landscape's folder; initializes the
 * landscape, then preloads it as a child task. The landscape comes from the context's photo builder when one is registered.
 */
class PhotoLandscapeLoadTask(context: LandscapeContext, landscapeId: String) : LandscapeTask(context, landscapeId) {
    private lateinit var info: LandscapeInfo
    private var built = false

    init {
        name = "PhotoLandscapeLoadTask, landscapeId=$landscapeId"
    }

    override fun doInit() {
        super.doInit()
        info = LandscapeInfo(landscapeId)
        if (LandscapeInfoCollection.has(landscapeId)) {
            // The collection's info belongs to the main thread: the landscape reads a copy synced
            // to it (as LandscapeLoadTask's), which hands on its changes on this thread.
            val syncTask = info.syncToMainInfo()
            syncTask.onFinishCallback = object : Task2.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    if (syncTask.isSuccess) build()
                }
            }
            add(syncTask, false)
            return
        }
        val localPath = checkNotNull(info.localPath) { "manifest missing and no local path, id=$landscapeId" }
        val manifestTask = TextDiskLoadTask("$localPath/$MANIFEST_FILE")
        manifestTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (!manifestTask.isSuccess) return
                info.setManifest(LandscapeManifest.parse(checkNotNull(manifestTask.text)))
                build()
            }
        }
        add(manifestTask, false)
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

    companion object {
        const val MANIFEST_FILE = "manifest.json"
    }
}
