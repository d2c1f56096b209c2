/*
 * A Task2 whose start and cancel each hop onto the App thread host, where startLoad() first calls
 * BitmapManager.requestPath/requestResource and then picks one of three sources. Results from a
 * BitmapLoadTask come back through LoadFinishListener, which posts to this task's own
 * threadController to store the bitmap and colors and finish. releaseResources() balances the
 * request with releasePath/releaseResource on the thread host, and cancelLoad() calls it. On the
 * success path callers call it themselves.
 */
package rs.lib.android.bitmap

import android.app.WallpaperColors
import android.content.Context
import rs.core.App
import rs.core.RsError
import rs.core.event.ObjectEventListener
import rs.core.logDebug
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.util.FormatUtil
import rs.lib.mp.bitmap.MpBitmap

/**
 * Gets a bitmap by path or resource id through BitmapManager. It reuses a cached bitmap, joins an
 * in-flight BitmapLoadTask for the same source, or starts a new one.
 */
open class BitmapRequestLoadTask : Task2 {
    fun getLoadedBitmap(): MpBitmap? {
        return this.loadedBitmap
    }

    /**
     * Copied into BitmapLoadTask.extractWallpaperColors when a new load starts.
     */
    private var preserveAlpha: Boolean = false
    private val finishListener: BitmapRequestLoadTask.LoadFinishListener = LoadFinishListener()
    private var loadTask: BitmapLoadTask? = null
    private var loadedBitmap: MpBitmap? = null
    private var context: Context? = null
    private var wallpaperColors: WallpaperColors? = null
    private var path: String? = null
    /**
     * -1 means the request is by path; unregisterRequest, removeFromCache and findExistingLoadTask
     * test this sentinel, while startLoad tests path for null.
     */
    private var resourceId: Int = -1
    /**
     * Passed to BitmapLoadTask.setBackgroundColor() when a new load starts.
     */
    private var tintColor: Int = 0xffffff

    /**
     * Leaves resourceId at -1, so every later step resolves this request by path.
     */
    constructor(context: Context?, path: String, namePrefix: String) : super() {
        this.context = context
        this.path = path
        name = namePrefix + "-path=" + path
    }

    fun getWallpaperColors(): WallpaperColors? {
        return this.wallpaperColors
    }

    /**
     * Leaves path null; a new load for it needs a non-null context, or startLoad throws
     * IllegalStateException.
     */
    constructor(context: Context?, resourceId: Int, namePrefix: String) : super() {
        this.context = context
        this.resourceId = resourceId
        this.name = namePrefix + "-resourceId=" + resourceId
    }

    override fun doCancel() {
        if (BitmapManager.debugLogging) {
            logDebug("BitmapRequestLoadTask.doCancel(), " + this.name)
        }
        val request = this
        val threadHost = App.getThreadHost()
        // cancelLoad only detaches this request's listener; a shared BitmapLoadTask keeps running
        // for other requests that joined it.
        threadHost.postTask {
            request.cancelLoad()
        }
    }

    override fun doFinish(e: TaskEvent) {
        if (BitmapManager.debugLogging) {
            logDebug("BitmapRequestLoadTask.doFinish(), " + this.name)
        }
    }

    override fun doStart() {
        if (BitmapManager.debugLogging) {
            logDebug("BitmapRequestLoadTask.doStart(), " + this.name)
        }
        val request = this
        val threadHost = App.getThreadHost()
        // BitmapManager is only touched from the thread host, not from the caller's thread.
        threadHost.postTask {
            request.startLoad()
        }
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }

    /**
     * Release all resource and bitmap if possible
     */
    fun releaseResources() {
        val request = this
        App.getThreadHost().postTask {
            request.unregisterRequest()
        }
        // Cleared at once on the caller's thread, while unregistering waits for the thread host.
        this.loadedBitmap = null
    }

    fun setPreserveAlpha(preserveAlpha: Boolean) {
        this.preserveAlpha = preserveAlpha
    }

    fun setTintColor(tintColor: Int) {
        this.tintColor = tintColor
    }

    private fun cancelLoad() {
        var task = this.loadTask
        if (task != null) {
            task.onFinishSignal.removeListener(this.finishListener)
            this.loadTask = null
        }
        this.releaseResources()
    }

    /**
     * A request cancelled after the cache hit was posted does not call done().
     */
    private fun completeTask() {
        if (!this.isCancelled()) {
            this.done()
        }
    }

    private fun findExistingLoadTask(): BitmapLoadTask? {
        App.getThreadHost().start()
        return if (this.resourceId != -1) {
            BitmapManager.getTaskForResource(this.resourceId)
        } else BitmapManager.getTaskForPath(this.path ?: throw IllegalStateException("Required value was null."))
    }

    private fun removeFromCache() {
        App.getThreadHost().start()
        if (this.resourceId != -1) {
            BitmapManager.requestResource(this.resourceId)
        } else {
            BitmapManager.requestPath(this.path ?: throw IllegalStateException("Required value was null."))
        }
    }

    private fun startLoad() {
        // before checking task cache, remove requested path (resource) from cache
        this.removeFromCache()
        // A request already cancelled stops here before looking up or starting any load.
        if (this.isCancelled()) {
            return
        }

        val loadTask = this.findExistingLoadTask()
        // Joins a load already running for the same source; loadedBitmap is filled when that task
        // finishes.
        if (loadTask != null) {
            loadTask.onFinishSignal.addListener(this.finishListener)
            this.loadTask = loadTask
            return
        }

        this.loadedBitmap = null
        val path = this.path
        val bitmap = if (path != null) {
            BitmapManager.getBitmapForPath(path)
        } else {
            BitmapManager.getBitmapForResource(this.resourceId)
        }

        this.loadedBitmap = bitmap
        // On a cache hit, done() is posted to this task's threadController so it finishes on the
        // task's own thread, not the thread host.
        if (bitmap != null) {
            this.threadController.postTask {
                this.completeTask()
            }
            return
        }
        val context = this.context
        // A path wins over a resource id; path loads accept a null context, resource loads do not.
        val task = if (path != null) BitmapLoadTask(context, path) else if (context != null) BitmapLoadTask(context, this.resourceId) else throw IllegalStateException("Unexpected input, path=" + this.path + ", context=" + this.context)
        task.extractWallpaperColors = this.preserveAlpha
        task.backgroundColor = tintColor
        task.onFinishSignal.addListener(this.finishListener)
        this.loadTask = task
        task.start()
    }

    /**
     * Unregister this request
     */
    private fun unregisterRequest() {
        if (this.resourceId != -1) {
            BitmapManager.releaseResource(this.resourceId)
        } else {
            BitmapManager.releasePath(this.path ?: throw IllegalStateException("Required value was null."))
        }
    }

    /**
     * Inner class so it can reach the request's fields; it is only added to BitmapLoadTask finish
     * signals, which makes the cast in onLoadFinished hold.
     */
    private inner class LoadFinishListener : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            this.onLoadFinished(value)
        }

        fun onLoadFinished(event: TaskEvent) {
            // A cancelled request returns without removing this listener; cancelLoad takes care of
            // that.
            if (this@BitmapRequestLoadTask.isCancelled()) {
                return
            }
            val task = event.task as BitmapLoadTask
            if (BitmapManager.debugLogging) {
                logDebug("BitmapRequestLoadTask, LoadTask.onLoadFinish(), " + this@BitmapRequestLoadTask.name + ", cancelled=" + task.isCancelled + ", task=" + FormatUtil.formatHashCode(task.hashCode()))
            }
            task.onFinishSignal.removeListener(this)
            if (task.isCancelled) {
                this@BitmapRequestLoadTask.errorFinish(RsError("error", "Cancelled"))
                return
            }
            val request = this@BitmapRequestLoadTask
            val bitmap = task.bitmap
            val error = task.error
            // A finished, uncancelled load must carry a bitmap or an error; both null throws on
            // the thread that raised the event.
            if (error == null && bitmap == null) {
                throw IllegalStateException("bitmap is null with no error, path=" + request.path)
            }
            // Values are read here and applied on threadController, so the request's state only
            // changes on its own thread; an error finishes even if the request was cancelled
            // meanwhile, while success is skipped then.
            val colors = task.wallpaperColors
            this@BitmapRequestLoadTask.threadController.postTask {
                request.loadTask = null
                request.loadedBitmap = bitmap
                request.wallpaperColors = colors
                if (error != null) {
                    request.errorFinish(error)
                } else if (!request.isCancelled()) {
                    request.done()
                }
            }
        }
    }
}
