/*
 * Counts requests per key and decides who frees each bitmap. Callers call requestPath or
 * requestResource before starting a BitmapLoadTask, and releasePath or releaseResource when they
 * are done. onLoadTaskStart attaches the task to the existing entry, and onLoadTaskFinish moves
 * the finished bitmap into it, or frees the bitmap if the entry was released or taken over in the
 * meantime. When a key's count reaches zero, its entry is removed, any loaded bitmap is released,
 * and a loading task is cancelled through a posted callback. Each public method calls
 * App.threadController.start() first.
 */
package rs.lib.android.bitmap

import rs.core.App
import rs.core.service.CrashReporter
import rs.core.debug
import rs.core.severe
import rs.lib.mp.bitmap.MpBitmap

/**
 * Keeps bitmaps and their load tasks by key, counts requests and releases a bitmap when it is no longer requested.
 */
object BitmapManager {
    /**
     * Keeps insertion order, so describe lists keys in the order they were first requested, e.g.
     * "res:7(2) /a.png(1) ".
     */
    private val cache = LinkedHashMap<String, Entry>()

    var debugLogging = false
        private set

    private class Entry {
        var task: BitmapLoadTask? = null
        var bitmap: MpBitmap? = null
        /**
         * Raised by each request call and lowered by each release; when it drops to zero the entry
         * is removed.
         */
        var requestCount = 0
    }

    @JvmStatic
    fun keyForResource(resourceId: Int): String {
        return "res:" + resourceId
    }

    @JvmStatic
    fun describe(): String {
        App.threadController.start()
        val buf = StringBuilder()
        for (entry in this.cache.entries) {
            val item = entry.value
            val key = entry.key
            val requestCount = item.requestCount
            buf.append(key + "(" + requestCount + ") ")
        }
        return buf.toString()
    }

    @JvmStatic
    fun hasBitmaps(): Boolean {
        App.threadController.start()
        return !cache.isEmpty()
    }

    /**
     * Two requests and then two releases: the count goes from 2 to 1 and everything stays, then
     * from 1 to 0 and the entry is torn down. Releasing more often than requested is logged and
     * ignored.
     */
    private fun releaseByKey(key: String) {
        App.threadController.start()
        val item = cache[key]
        if (item == null) {
            severe("item is null, key=$key")
            return
        }
        if (item.requestCount < 1) {
            severe("BitmapManager.releaseBitmap(), unexpected requestCount=" + item.requestCount + ", key=" + key)
            return
        }
        item.requestCount = item.requestCount - 1
        val bitmap = item.bitmap
        val task = item.task
        if (debugLogging) debug("releaseBitmap(), key=" + key + ", counter=" + item.requestCount + ", item.task=" + task + ", item.bitmap=" + bitmap)
        if (item.requestCount > 0) return
        if (task != null) {
            debug("BitmapManager.releaseBitmap(), releasing bitmap that is being loaded, key=$key")
            // Cancellation is posted rather than done here, while the entry is removed at once. If
            // the task finishes before the cancel runs, onLoadTaskFinish finds no entry and frees
            // the bitmap.
            App.threadController.postTask {
                debug("BitmapManager.releaseBitmap(), before taskCopy.cancel(), key=" + key + ", task.isRunning()=" + task.isRunning)
                if (task.isRunning) {
                    task.cancel()
                }
            }

        }
        if (bitmap != null) {
            bitmap.release()
            if (debugLogging) debug("bitmap released " + bitmap.width + "x" + bitmap.height + ", " + bitmap.width * bitmap.height * 4 / 1000 / 1000 + " MB, key=" + key)
            item.bitmap = null
        }
        // After removal, a new request for the same key starts a fresh entry with count 1.
        cache.remove(key)
    }

    fun getTaskForResource(resourceId: Int): BitmapLoadTask? {
        App.threadController.start()
        val key = keyForResource(resourceId)
        val item = cache[key]
        return item?.task
    }

    fun getTaskForPath(path: String): BitmapLoadTask? {
        App.threadController.start()
        val item = cache[path]
        return item?.task
    }

    fun getBitmapForResource(resourceId: Int): MpBitmap? {
        App.threadController.start()
        val key = keyForResource(resourceId)
        val item = cache[key] ?: return null
        val bitmap = item.bitmap
        // A cached bitmap that was already released means ownership went wrong, so this fails
        // loudly instead of returning it.
        if (bitmap?.isReleased == true) {
            CrashReporter.setString("key", key)
            throw IllegalStateException("bitmap released")
        }
        return item.bitmap
    }

    fun getBitmapForPath(path: String): MpBitmap? {
        App.threadController.start()
        val item = cache[path] ?: return null
        return item.bitmap
    }

    fun onLoadTaskFinish(task: BitmapLoadTask) {
        App.threadController.start()
        val key = task.key
        if (debugLogging) debug("BitmapManager.onLoadTaskFinish(), key=$key, task.cancelled=${task.isCancelled}")
        val item = cache[key]
        val bitmap = task.bitmap
        // A failed or cancelled task leaves no bitmap. Only the entry's task link is cleared, and
        // only if it still points to this task.
        if (task.isCancelled || task.error != null) {
            if (item != null && item.task === task) item.task = null
            return
        }
        if (bitmap == null) {
            CrashReporter.setString("key", key)
            CrashReporter.recordException(IllegalStateException("bitmap is null, but BitmapLoadTask finished with no error"))
            return
        }
        // A finished bitmap must still be live; one that is already released has been freed by
        // someone else.
        if (bitmap.isReleased) {
            CrashReporter.setString("key", key)
            throw IllegalStateException("bitmap is released")
        }
        // The entry was released while loading, or a newer load now belongs to it, so nobody owns
        // this bitmap and it is released here.
        if (item == null || item.task !== task) {
            bitmap.release()


            return
        }

        item.task = null
        // An entry whose count is zero no longer wants the bitmap, so the bitmap is freed and the
        // entry is dropped.
        if (item.requestCount == 0) {
            bitmap.release()
            if (debugLogging) {
                val item_bitmap = item.bitmap ?: throw IllegalStateException("Required value was null.")
                debug("bitmap released " + item_bitmap.width + "x" + item_bitmap.height + ", " + item_bitmap.width * item_bitmap.height * 4 / 1000 / 1000 + " MB, key=" + key)
            }
            cache.remove(key)
        } else {
            // if item exists, add bitmap to it
            item.bitmap = bitmap
        }
    }

    fun onLoadTaskStart(task: BitmapLoadTask) {
        App.threadController.start()
        val key = task.key
        if (debugLogging) debug("BitmapManager.onLoadTaskStart(), key=$key")
        // Throws unless requestPath or requestResource made the entry first. A second start for
        // the same key replaces the task, and the older task's result is then freed in
        // onLoadTaskFinish.
        val item = cache[key] ?: throw IllegalStateException("Required value was null.")
        item.task = task
    }

    fun releaseResource(resourceId: Int) {
        App.threadController.start()
        releaseByKey(keyForResource(resourceId))
    }

    fun releasePath(path: String) {
        App.threadController.start()
        releaseByKey(path)
    }


    /**
     * The first request for a key creates the entry and later ones only raise the count, e.g.
     * three calls give requestCount 3.
     */
    fun requestResource(resourceId: Int) {
        App.threadController.start()
        val key = keyForResource(resourceId)
        var item = cache[key]
        if (item == null) {
            item = Entry()
            cache.put(key, item)
        }
        item.requestCount = item.requestCount + 1
        if (debugLogging) debug("requestBitmap(), resourceId=" + resourceId + ", counter=" + item.requestCount)
    }

    fun requestPath(path: String) {
        App.threadController.start()
        var item = cache[path]
        if (item == null) {
            item = Entry()
            cache.put(path, item)
        }
        item.requestCount = item.requestCount + 1
        if (debugLogging) debug("requestBitmap(), path=" + path + ", counter=" + item.requestCount)
    }
}
