/*
 * Downloads the water assets for a WaterLayer and hands them over to it. doInit adds a
 * ThreadSwitchTask whose builder runs markFilesUsed and builds an inner composite holding the
 * normal and anim packs plus three appdata file downloads. When the normal pack succeeds, the
 * ripple texture is loaded on the layer's thread. When the whole task finishes, the wave animation
 * data is loaded only on success, and refresh runs in every case.
 */
package yo.lib.mp.gl.landscape.parts.water.real

import rs.core.App
import rs.core.event.Event
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.lib.mp.file.PackDownloadTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataFileDownloadTask
import yo.lib.mp.model.appdata.AppdataServer

class WaterLayerLoadTask(val waterLayer: WaterLayer): CompositeTask() {

    companion object WaterUrls {
        /**
         * The default null path yields the plain server URL with "/water" appended.
         */
        fun buildWaterUrl(path: String? = null): String {
            val serverUrl = AppdataServer.getServerUrl(path)
            return serverUrl + "/water"
        }
    }

    /**
     * These fields are assigned only inside the builder in doInit.
     */
    private lateinit var normalTask: PackDownloadTask
    private lateinit var animTask: PackDownloadTask
    private val baseUrl = buildWaterUrl()
    private val relativePath = "appdata/water"

    private fun markFilesUsed() {
        App.getThreadController().assertThread()
        val model = YoModel
        // Usage is kept for 7 days (in milliseconds)
        model.appdataRepo.markFileUsage("water/anim_0", 604800000L)
        model.appdataRepo.markFileUsage("water/normal_0", 604800000L)
    }

    private fun onNormalTaskFinish(e: Event) {
        var t = normalTask
        // The texture is loaded only on success. The load is posted to the water layer's thread
        // controller, using the pack directory joined with the configured normals file name.
        if (t.isSuccess()) {
            waterLayer.threadController.post {
                var dir = normalTask.dir
                waterLayer.loadTexture(WaterLayer.TextureType.RIPPLE, "${dir.path}/${waterLayer.waterConfig.normals}")
            }
        }
    }

    override fun doFinish(event: TaskEvent) {
        // refresh runs before super.doFinish, whether or not the task succeeded.
        if (isSuccess()) {
            waterLayer.loadGeoWavesAnimationData(animTask.dir.path)
        }
        waterLayer.refresh()
        super.doFinish(event)
    }

    override fun doInit() {
        // markFilesUsed asserts the app thread, so the builder is given App's thread controller.
        add(ThreadSwitchTask(App.getThreadController(), object: TaskBuilder {
            override fun build(): Task2 {
                markFilesUsed()
                var t = CompositeTask()
                t.name = "WaterLayerLoadTask.c"
                normalTask = WaterNormalFile(baseUrl, relativePath)
                // The callback is set before the task is added to the composite.
                normalTask.onFinishCallbackFun = this@WaterLayerLoadTask::onNormalTaskFinish
                t.add(normalTask)
                animTask = WaterAnimFile(baseUrl, relativePath)
                t.add(animTask)
                // Each extra file is kept for 7 days.
                t.add(AppdataFileDownloadTask("water/foam_0.jpg", 604800000L))
                t.add(AppdataFileDownloadTask("water/noise_0.jpg", 604800000L))
                t.add(AppdataFileDownloadTask("water/ice_0.jpg", 604800000L))
                return t
            }
        }))
    }

    override fun doStart() {
        // super.doStart runs first, then the task is registered with the landscape on the water
        // layer's thread.
        super.doStart()
        waterLayer.threadController.post {
            waterLayer.landscapeView.landscape.addTask(this)        }
    }

    /**
     * Both pack classes use the name as the pack identifier and share buildWaterUrl for their base
     * URL.
     */
    class WaterNormalFile (baseUrl: String, relativePath: String) : PackDownloadTask("normal", 0, baseUrl, relativePath) {
        override fun buildBaseUrl(path: String?): String {
            return WaterUrls.buildWaterUrl(path)

        }
    }

    class WaterAnimFile (baseUrl: String, relativePath: String) : PackDownloadTask("anim", 0, baseUrl, relativePath) {
        override fun buildBaseUrl(path: String?): String {
            return WaterUrls.buildWaterUrl(path)
        }
    }
}
