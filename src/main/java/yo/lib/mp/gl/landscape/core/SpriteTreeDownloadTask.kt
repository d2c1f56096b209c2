/*
 * Loads a landscape's sprite tree by downloading a zip of a .png and a .bin file into a storage
 * directory, then reading those files on the renderer's thread. doInit adds a child that switches
 * to the app thread and builds a LoadTask there. That task may first wait for a file purge
 * watchdog; it then downloads the zip and, on success, adds a disk load task on the render thread
 * whose sprite tree becomes this task's result. A retry builds a fresh LoadTask the same way. In
 * debug builds, a map of pending tasks by zip URL reports a second task for the same URL and
 * renderer.
 */
package yo.lib.mp.gl.landscape.core

import rs.core.App
import rs.core.CoreConfig
import rs.core.RsError
import rs.core.event.FunctionSignal
import rs.core.file.DirectoryPath
import rs.core.file.FilePurgeManager
import rs.core.file.StorageDirs
import rs.core.formatStackTrace
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import java.util.HashMap

class SpriteTreeDownloadTask(landscape: Landscape, fileName: String, index: Int, dirUrl: String, dirPath: String) : SpriteTreeLoadTask(landscape.renderer) {

    private fun getZipUrl(): String {
        return zipUrlProvider;
    }

    fun getFileName(): String {
        return fileNameValue
    }

    fun getQuality(): Int {
        return quality;
    }

    fun setQuality(value: Int) {
        quality = value
    }

    private val landscape: Landscape;

    @JvmField
    var readySignal = FunctionSignal<Any?>()

    /**
     * Built once on first use, so a version set after that first read is not in the URL; for
     * example, fileName "sky", index 3, dirUrl "d" and version 5 give "d/sky_3.zip?5".
     */
    private val zipUrlProvider: String by lazy {
        buildZipUrl(fileName, index, dirUrl, this)
    }
    /**
     * Passed to SpriteTreeDiskLoadTask when the disk load task is built.
     */
    private var quality = 2
    /**
     * Dir where file should be stored
     */
    private val baseDir: DirectoryPath
    private var fallbackDir: DirectoryPath? = null
    private val fileNameValue: String
    private val index: Int
    /**
     * The current thread-switch child that builds a LoadTask; it is cancelled on finish if still
     * running, and a retry refuses to start while it runs.
     */
    private var mainThreadTask: ThreadSwitchTask? = null
    private var version = 0
    /**
     * Set only in debug builds; its stack goes to the crash reporter when a later duplicate task
     * finds this one pending.
     */
    private var creationStack: RuntimeException? = null
    private var stageName: String? = null

    init {
        this.landscape = landscape
        val paths = StorageDirs
        baseDir = DirectoryPath(paths.getBaseDir(), dirPath)
        val fallbackPath = paths.getFallbackDir()
        fallbackDir = if (fallbackPath != null) DirectoryPath(fallbackPath, dirPath) else null // backup dir path
        this.fileNameValue = fileName
        this.index = index
        if (CoreConfig.debug) {
            creationStack = RuntimeException()
            this.stageName = renderer.stage.name
        }
        // Lets the user retry this task after an error, and the retry goes through doRetry.
        userCanRetryAfterError = true
    }

    inner class LoadTask(private val manual: Boolean) : CompositeTask() {
        /**
         * Holds the disk load child on the render thread; doFinish reads the sprite tree from it.
         */
        private var mainThreadTask: ThreadSwitchTask? = null
        private val zipDownloadFinishListener: Task2.FinishCallback = ZipDownloadFinishListener(this@SpriteTreeDownloadTask, this)

        override fun doInit() {
            name = "LoadTask(), fileName=" + getFileName()

            // With a purge watchdog, the download starts only from the watchdog's finish callback;
            // without one, it starts at once.
            val waitPurgeTask = onWaitPurgeStart()
            if (waitPurgeTask != null) {
                add(waitPurgeTask)
            } else {
                purgeAndDownloadZip()
            }
        }

        override fun doStart() {
            super.doStart()
            // readySignal fires when the LoadTask starts, not when the sprite tree is ready.
            readySignal.fire(null)
        }

        private fun logWaitPurgeStart(it: TaskEvent) {
            log("waitPurgeTask.onStart()")
        }

        private fun onWaitPurgeStart(): Task2? {
            val waitPurgeTask = FilePurgeManager.createPurgeWatchdog() ?: return null
            waitPurgeTask.onStartSignal.listen { logWaitPurgeStart(it) }
            waitPurgeTask.onFinishCallback = object: Task2.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    log("waitPurgeTask.onFinish()")
                    this@LoadTask.startDownload()
                }
            }
            return waitPurgeTask
        }

        private fun startDownload() {
            purgeAndDownloadZip()
        }


        private fun purgeAndDownloadZip() {
            FilePurgeManager.registerTask(this)
            val task = LandscapeZipDownloadTask(getZipUrl(), baseDir, getFileName())
            // Only these two names, the base name with .png and with .bin, are asked of the zip
            // download.
            task.setFileNames(listOf(getFileName() + ".png", getFileName() + ".bin"))
            task.setManual(manual)
            task.onFinishCallback = zipDownloadFinishListener
            add(task)
        }

        inner class ZipDownloadFinishListener(private val owner: SpriteTreeDownloadTask, private val loadTask: LoadTask) : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val zipTask = event.task as LandscapeZipDownloadTask
                // A failed download adds no disk load task, so the LoadTask ends without a sprite
                // tree.
                if (!zipTask.isSuccess) return
                val r = renderer

                // A finished renderer cannot read the files, so the whole load ends with an error.
                if (r.isFinished) {
                    loadTask.errorFinish(RsError("error", "Error"))
                    return
                }
                val renderThread = r.threadController
                // The files are read on the renderer's thread, where the factory builds the disk
                // load task.
                val diskLoadTask = ThreadSwitchTask(renderThread, SpriteTreeDiskLoadTaskFactory(owner, zipTask))
                loadTask.add(diskLoadTask)
                loadTask.mainThreadTask = diskLoadTask
            }

            inner class SpriteTreeDiskLoadTaskFactory(private val owner: SpriteTreeDownloadTask, private val zipTask: LandscapeZipDownloadTask) : TaskBuilder {
                override fun build(): Task2 {
                    // The path is the download's directory plus its file name.
                    val diskLoadTask: SpriteTreeLoadTask = SpriteTreeDiskLoadTask(owner.renderer, zipTask.getDirPath().getPath() + "/" + zipTask.getFileName(), owner.getQuality())
                    diskLoadTask.isKeepTextures = owner.isKeepTextures
                    return diskLoadTask
                }
            }
        }

        override fun doFinish(event: TaskEvent) {
            super.doFinish(event)
            if (isSuccess) {
                // A success means the disk load child was added, so mainThreadTask is set here.
                val task = mainThreadTask ?: throw IllegalStateException("Required value was null.")
                val diskLoadTask = task.target as SpriteTreeDiskLoadTask
                this@SpriteTreeDownloadTask.spriteTree = diskLoadTask.spriteTree
                // A success with no sprite tree is recorded to the crash reporter with the disk
                // task's state, and nothing is thrown.
                if (diskLoadTask.spriteTree == null) {
                    val error: RsError? = diskLoadTask.error
                    CrashReporter.setString("diskLoadTask.error", error?.toString())
                    CrashReporter.setBoolean("diskLoadTask.isSuccess", diskLoadTask.isSuccess)
                    CrashReporter.setBoolean("diskLoadTask.isStarted", diskLoadTask.isStarted)
                    CrashReporter.recordException(java.lang.IllegalStateException("spriteTree is null, while isSuccess"))
                }
            }
            mainThreadTask = null
        }
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (CoreConfig.debug) {
            pendingTasks.remove(getZipUrl())
        }
        // On cancel, a running thread-switch child is cancelled too.
        if (isCancelled) {
            val t = this.mainThreadTask
            if (t != null && t.isRunning) {
                log("Before mainThreadTask.cancel()")
                t.cancel()
            }
        }
        this.mainThreadTask = null
    }

    fun setVersion(value: Int) {
        version = value
    }

    fun getLandscape(): Landscape {
        return landscape
    }

    override fun doInit() {
        name = "SpriteTreeDownloadTask(), " + getZipUrl()
        val stage = renderer.stage
        if (CoreConfig.debug) {
            creationStack = RuntimeException()
            this.stageName = stage.name
            val pending = pendingTasks[getZipUrl()]
            // Only a pending task with the same zip URL and the same renderer hash counts as a
            // duplicate, and the new task still replaces it in the map.
            if (pending != null && pending.renderer.hashCode() == renderer.hashCode()) {
                CrashReporter.setString("stageName", this.stageName)
                CrashReporter.setString("zipUrl", getZipUrl())
                CrashReporter.setBoolean("pending.finished", pending.isFinished)
                CrashReporter.setBoolean("pending.cancelled()", pending.isCancelled)
                CrashReporter.setString("pending.error", "" + pending.error)
                CrashReporter.setInt("renderer.hash", renderer.hashCode())
                CrashReporter.setInt("pending.renderer.hash", pending.renderer.hashCode())
                pending.creationStack?.let {
                    CrashReporter.setString("pending.stack", formatStackTrace(it, true))
                }
                CrashReporter.recordException(IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"))
            }
            pendingTasks[getZipUrl()] = this
        }
        val task = ThreadSwitchTask(App.getThreadController(), SpriteTreeLoadTaskFactory())
        task.name = "SpriteTreeDownloadTask.mainThreadTask, zipUrl=" + getZipUrl()
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // If the child was cancelled but this task was not, this task cancels itself so
                // the cancel moves upward.
                if (!this@SpriteTreeDownloadTask.isCancelled && task.isCancelled) {
                    this@SpriteTreeDownloadTask.cancel()
                }
            }
        }
        add(task)
        mainThreadTask = task
    }

    private inner class SpriteTreeLoadTaskFactory : TaskBuilder {
        /**
         * Passed to LoadTask as its manual flag, which goes on to the zip download's setManual; it
         * is false for the first load.
         */
        private var retry = false

        fun setRetry(value: Boolean) {
            this.retry = value
        }

        override fun build(): Task2 {
            return LoadTask(retry)
        }
    }

    override fun doRetry(manual: Boolean) {
        error = null
        // A retry while the current child still runs is refused with an exception.
        if (mainThreadTask != null && mainThreadTask!!.isRunning) throw IllegalStateException("mainThreadTask is running.")
        val factory = SpriteTreeLoadTaskFactory()
        factory.setRetry(manual)
        val task = ThreadSwitchTask(App.getThreadController(), factory)
        task.name = "SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=" + getZipUrl()
        add(task)
        mainThreadTask = task
    }

    override fun toString(): String {
        return super.toString() + ", zipUrl=" + getZipUrl()
    }

    companion object {
        /**
         * Shared by all instances, keyed by zip URL and written only in debug builds; doFinish
         * removes the entry.
         */
        private val pendingTasks: MutableMap<String, SpriteTreeDownloadTask> = HashMap<String, SpriteTreeDownloadTask>()
        private fun buildZipUrl(fileName: String, index: Int, dirUrl: String, task: SpriteTreeDownloadTask): String {
            val zipName = fileName + "_" + index + ".zip"
            var url = dirUrl + "/" + zipName
            val version = task.version
            // A version of 0 adds no query part.
            if (version != 0) {
                url += "?" + version
            }
            return url
        }
    }
}
