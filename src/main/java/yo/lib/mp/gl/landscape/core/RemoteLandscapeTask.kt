/*
 * Checks whether a remote landscape has a newer version on the server by downloading its
 * "landscape.ywlj" json as a child task. If the server version is higher than the locally stored
 * manifest version, the local info is marked for redownload and applied. A non-remote id throws
 * during init.
 */
package yo.lib.mp.gl.landscape.core

import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonRequestTask
import rs.core.json.JsonUtil
import rs.core.service.CrashReporter
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

class RemoteLandscapeTask(private val landscapeId: String) : CompositeTask() {

    override fun doInit() {
        super.doInit()

        if (!LandscapeInfo.isRemote(landscapeId)) {
            CrashReporter.setString("landscapeId", landscapeId)
            throw IllegalStateException("Only remote landscapes expected")
        }

        startDownload()
    }

    private fun startDownload() {
        val id = LandscapeServer.parseShortId(landscapeId)
        val url = LandscapeServer.resolvePhotoFileUrl(id, "landscape.ywlj")
        val downloadTask = JsonRequestTask(url)
        downloadTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A failed download, or one that gave no json, is ignored, and the local info
                // stays unchanged.
                if (!downloadTask.isSuccess()) return
                checkVersion(downloadTask.jsonObject ?: return)
            }
        }

        // The download runs as the task's only child, so this task finishes once the download and
        // its callback are done.
        add(downloadTask, false, "successive")
    }

    private fun checkVersion(json: JsonObject) {
        // A missing "version" counts as 1, so a local version of 1 is left unmarked.
        val serverVersion = JsonUtil.getInt(json, "version", 1)
        // The cast requires an info to be registered for this id; a null result throws here.
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        if (info.manifest.version < serverVersion) {
            info.setRedownloadPending(true)
            info.apply()
        }
    }
}
