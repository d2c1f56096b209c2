/*
 * Loads an appdata image, named by server path and id, into the holder's texture. doInit and
 * doRetry each build a fresh loadTask. Its ThreadSwitchTask builds, through App.threadController,
 * an optional purge watchdog followed by an AppdataFileDownloadTask, and the downloaded file's
 * path goes into bitmapPath. When that switch task succeeds, a bitmap load task is added to the
 * same loadTask, and on success it sets the texture with a BitmapTaskFactory attached. An error of
 * loadTask ends the holder through errorFinish, while cancellation ends it without one.
 */
package yo.lib.mp.gl.core

import rs.core.App
import rs.core.file.FileDownloadClientTask
import rs.core.file.FilePurgeManager
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.Task2
import rs.core.task.ThreadSwitchTask
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.TextureHolder
import rs.lib.mp.pixi.TextureLoader
import yo.lib.mp.model.appdata.AppdataFileDownloadTask

class AppdataTextureTask(
    private val renderer: StageRenderer,
    private val serverPath: String,
    private val appdataId: Long
) : TextureHolder() {

    /**
     * Handed to the bitmap load task, as MpTexture's priority (1 unless a caller sets it).
     */
    var priority = 1

    /**
     * Handed to the bitmap load task as the flag bits of the texture it creates (0x20 repeat, 0x08
     * mipmaps, ...); 0 unless a caller sets it.
     */
    var loadingWeight = 0
    private var loadTask: CompositeTask? = null
    /**
     * Set only by a successful download; loadBitmapTexture throws if it is read before then.
     */
    private lateinit var bitmapPath: String

    init {
        userCanRetryAfterError = true
    }

    private fun onMainTaskFinish() {
        loadBitmapTexture()
    }

    private fun onDownloadFinished(t: FileDownloadClientTask) {
        setBitmapPath(t)
    }

    private fun loadBitmapTexture() {
        val task = TextureLoader.createBitmapTask(renderer, bitmapPath, texture)
        task.priority = priority
        task.flags = loadingWeight
        task.onFinishCallbackFun = { onBitmapLoaded(it) }
        // Throws if loadTask has already been cleared by doCancel or by its finish callback.
        checkNotNull(loadTask).add(task)
    }

    private fun onBitmapLoaded(e: TaskEvent) {
        val task = e.task as MpBitmapTextureLoadTask
        log("task.isSuccess=${task.isSuccess}, task.error=${task.error}")
        if (task.isSuccess) {
            val texture = checkNotNull(task.texture)
            // Attached so that a fresh holder for the same texture can be created later.
            texture.callback = BitmapTaskFactory(texture, renderer, serverPath, appdataId , priority)
            this.texture = texture
        }
    }

    private fun setBitmapPath(task: FileDownloadClientTask) {
        val file = task.resultFile ?: throw IllegalStateException("Required value was null.")
        bitmapPath = file.path
    }

    private fun setLoadTask(task: CompositeTask?) {
        loadTask = task
    }

    private fun newDownloadTask(): FileDownloadClientTask {
        return createDownloadTask()
    }

    private fun createDownloadTask(): FileDownloadClientTask {
        val task = AppdataFileDownloadTask(serverPath, appdataId)
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A cancelled or failed download leaves bitmapPath unset.
                if (task.isCancelled || task.error != null) return
                onDownloadFinished(task)
            }
        }
        return task
    }

    private fun startLoadTask() {
        val task = CompositeTask().also {
            it.name = "AppdataTextureDownloadTask.loadTask"
        }
        // Stored before start so that doCancel can reach the running task.
        loadTask = task
        task.onFinishCallback = object: Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // Cleared first, so a later doCancel finds nothing to cancel.
                setLoadTask(null)
                val error = task.error
                val taskError = task.error
                log("loadTask.error=${taskError}, serverPath=${serverPath}, isCancelled=${task.isCancelled}")
                // Success and cancellation both return here; only a real error reaches
                // errorFinish.
                if (task.isCancelled || error == null) return
                errorFinish(error)
            }

        }

        val w = ThreadSwitchTask(App.threadController, object : TaskBuilder {
            // Each build creates a new download task, so a retry does not reuse a finished one.
            override fun build(): Task2 {
                val m = CompositeTask().also {
                    it.name = "AppdataTextureDownloadTask.c"
                }
                // When no purge watchdog is returned, only the download runs.
                FilePurgeManager.createPurgeWatchdog()?.let { m.add(it, false, "successive") }
                m.add(newDownloadTask(), false, "successive")
                return m
            }

        })
        w.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                log("mainTask.onFinishCallback(), mainTask.isSuccess=${w.isSuccess}, mainTask.isCancelled=${w.isCancelled}")
                // Without success, no bitmap load is attempted.
                if (!w.isSuccess) {
                    return
                }
                onMainTaskFinish()
            }
        }
        task.add(w)
        add(task)
        task.start()
    }

    override fun doCancel() {
        val task = loadTask
        if (task != null) {
            // An already finished task is not cancelled again, but the reference is dropped either
            // way.
            if (task.isRunning) {
                task.cancel()
            }
            loadTask = null
        }
    }

    override fun doInit() {
        startLoadTask()
    }

    override fun doRetry(isGood: Boolean) {
        // isGood is not used; every retry starts a whole new download and load.
        startLoadTask()
    }

    class BitmapTaskFactory(
        private val texture: MpTexture,
        private val renderer: StageRenderer,
        private val serverPath: String,
        private val appdataId: Long,
        private val priority: Int
    ) : TextureHolder.Factory() {
        override fun create(): TextureHolder {
            val task = AppdataTextureTask(renderer, serverPath, appdataId)
            // The new holder starts with this texture and priority; its loadingWeight stays 0.
            task.texture = texture
            task.priority = priority
            return task
        }
    }
}
