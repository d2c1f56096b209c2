package yo.lib.mp.gl.landscape.core

import rs.core.App
import rs.core.file.DirectoryPath
import rs.core.file.FileDownloadClientTask
import rs.core.file.StorageDirs
import rs.core.task.CompositeTask
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.lib.mp.spine.RsSpineManager
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.model.appdata.AppdataServer

/**
 * Loads a landscape's Spine skeleton that is not shipped with the app: the zip [zipUrl]
 * ("landscape/<shortId>/<name>.zip") is downloaded from the appdata server into the storage dir of
 * the same relative path on the app thread, then read as SpineLoadTask reads a bundled zip (the
 * skeleton files [pages] in [folder]) on the renderer thread. A [version] other than 0 is added to
 * the url as a query, so a new version is fetched again.
 */
class SpineDownloadForLandscapeTask(
    landscape: Landscape,
    private val manager: RsSpineManager,
    private val folder: String,
    private val pages: Array<String>,
    private val zipUrl: String,
    private val version: Int,
) : CompositeTask() {
    private val renderer = landscape.renderer
    private var loadTask: SpineLoadTask? = null

    var spineObject: SpineObject? = null
        private set

    init {
        name = "SpineDownloadForLandscapeTask, $zipUrl"
    }

    override fun doInit() {
        val url = AppdataServer.getServerUrl(zipUrl) + if (version != 0) "?$version" else ""
        val dir = DirectoryPath(StorageDirs.getBaseDir(), zipUrl.substringBeforeLast('/'))
        val download = ThreadSwitchTask(App.getThreadController(), TaskBuilder { FileDownloadClientTask(url, dir) })
        download.onFinishCallbackFun = {
            val file = (download.target as? FileDownloadClientTask)?.resultFile
            if (download.isSuccess && file != null) {
                add(ThreadSwitchTask(renderer.threadController, TaskBuilder {
                    SpineLoadTask(renderer, manager, file.fullPath(), folder, pages).also { loadTask = it }
                }))
            }
        }
        add(download)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        spineObject = loadTask?.spineObject
    }
}
