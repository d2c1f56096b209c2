/*
 * Loads one bitmap, named either by a path or by an Android raw resource id, on a coroutine and
 * hands the result to BitmapManager. doStart registers the task with the manager and launches the
 * inner loader. The loader opens a stream, decodes it with BitmapDecoder or BitmapFactory, can
 * extract WallpaperColors, and posts the outcome back through threadController to onLoadFinish.
 * onLoadFinish releases the bitmap on cancel or error; otherwise it finishes the task so that
 * doFinish reports it to BitmapManager.onLoadTaskFinish. The manager must already hold an entry
 * for the task's key, made by requestPath or requestResource, before the task starts.
 */
package rs.lib.android.bitmap

import android.app.WallpaperColors
import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import rs.core.App
import rs.core.CoreConfig
import rs.core.Platform
import rs.core.RsError
import rs.core.analyticsAssert
import rs.core.debug
import rs.core.formatStackTrace
import rs.core.severe
import rs.core.locale.LocalizedStrings
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.core.task.CoroutineTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.bitmap.MpBitmap
import rs.lib.mp.bitmap.MpBitmapConverter
import rs.lib.mp.pixi.BitmapDecoder
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

class BitmapLoadTask : Task2 {
    /**
     * -1 means no resource id; key and openStream both test against it to choose between resource
     * and path.
     */
    private var resourceId = -1
    private var context: Context? = null
    private var path: String? = null
    var bitmap: MpBitmap? = null
        private set
    /**
     * Read only on API 27 and later: when set and decoding succeeded, the loader computes
     * wallpaperColors from the decoded image.
     */
    var extractWallpaperColors = false

    /**
     * Passed to TextureUtil.createRgbaTexture on the BitmapFactory branch; the BitmapDecoder
     * branch does not use it.
     */
    var backgroundColor: Int = 0xFFFFFF
    /**
     * Assigned on the posting thread just before onLoadFinish, and only when
     * extractWallpaperColors is set on API 27 or later; it is assigned null if loading failed.
     */
    var wallpaperColors: WallpaperColors? = null

    /**
     * Constructor for file path.
     */
    constructor(context: Context?, path: String) {
        this.context = context
        this.path = path
        this.name = path
    }

    /**
     * Constructor for resource id.
     */
    constructor(context: Context?, resourceId: Int) {
        this.context = context
        this.resourceId = resourceId
        this.name = "resource=" + resourceId
    }

    /**
     * Cache key shared with BitmapManager: resource 42 gives "res:42", and a path is used as it
     * is.
     */
    val key: String
        get() = if (this.resourceId != -1) {
            BitmapManager.keyForResource(resourceId)
        } else {
            path!!
        }

    private fun onLoadFinish(bitmap: MpBitmap?, loadError: RsError?) {
        if (BitmapManager.debugLogging) debug("BitmapLoadTask.onLoadFinish(), key=" + key + ", cancelled=" + this.isCancelled)
        // A cancelled task owns nothing, so any bitmap that still arrived is freed here and the
        // manager is told directly, which clears the entry's task link.
        if (this.isCancelled) {
            if (bitmap != null) {
                bitmap.release()
                if (BitmapManager.debugLogging) debug("bitmap released " + bitmap.width + "x" + bitmap.height + ", " + bitmap.width * bitmap.height * 4 / 1000 / 1000 + " MB, path=" + this.path)
            }
            this.bitmap = null
            BitmapManager.onLoadTaskFinish(this)
            return
        }
        this.bitmap = bitmap
        // An error wins even if a bitmap was decoded, and that bitmap is freed so it is not kept.
        if (loadError != null) {
            bitmap?.release()
            this.bitmap = null
            this.errorFinish(loadError)
            return
        }
        // Neither a bitmap nor an error is an inconsistent outcome, so it is recorded and turned
        // into a task error.
        if (bitmap == null) {
            CrashReporter.setString("myPath", this.path)
            CrashReporter.recordException(IllegalStateException("bitmap is null with no error"))
            errorFinish(RsError("error", "bitmap is null, but no error"))
            return
        }

        // task.bitmap stays set while done() runs because doFinish passes the task to
        // BitmapManager.onLoadTaskFinish, which reads it. Clearing it afterwards leaves the
        // manager as the only holder.
        done()
        this.bitmap = null
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        BitmapManager.onLoadTaskFinish(this)
    }


    /**
     * onLoadTaskStart throws unless the key was requested first. The stream is opened with
     * Platform.context's assets, while the task's own context is used only for raw resources.
     */
    override fun doStart() {
        App.threadController.start()
        if (BitmapManager.debugLogging) debug("BitmapLoadTask.doStart(), key=" + key)
        BitmapManager.onLoadTaskStart(this)
        val manager = Platform.context.assets
        val loader = BitmapLoader(manager, path)
        loader.start()
    }


    private inner class BitmapLoader(private val assets: AssetManager, private val path: String?) : CoroutineTask(App.taskScope()) {
        private var decoded: MpBitmap? = null

        private fun openStream(): InputStream? {
            try {
                val context = this@BitmapLoadTask.context
                var path = this.path
                if (path != null) {
                    var isZipPath = !path.contains("://") && !path.startsWith("/")
                    if (!isZipPath && path.startsWith("assets://")) {
                        path = path.substring(9)
                        isZipPath = true
                    }
                    if (isZipPath) {
                        // Exactly one colon means archive:entry, so "pack.zip:sky.jpg" splits into
                        // 2 parts. A path with no colon or with several colons goes to assets.open
                        // whole.
                        val compounds = path.split(":")
                        if (compounds.size == 2) {
                            val stream = try {
                                assets.open(compounds[0])
                            } catch (e: IOException) {
                                // An archive that is not found in assets is retried as a file
                                // path.
                                FileInputStream(compounds[0])
                            }
                            val zipStream = ZipInputStream(stream)
                            while (true) {
                                // Entries are scanned in order, and the returned stream is
                                // positioned at the matching entry, so reads yield only that
                                // entry's bytes.
                                val entry = zipStream.nextEntry ?: break
                                if (entry.name == compounds[1]) {
                                    return zipStream
                                }
                            }
                            // not found!
                            zipStream.close()
                            return null
                        }
                        return assets.open(path)

                    }
                    // Absolute paths and any other scheme go to FileInputStream unchanged.
                    return FileInputStream(path)
                }
                else if (context != null && resourceId != -1) {
                    // The resource is used only when no path was given.
                    return context.resources.openRawResource(resourceId)
                }
            } catch (e: IOException) {
                // do nothing
            }

            // Any IOException, such as a missing asset or file, ends as null here, which doRun
            // reports as fileNotFound.
            return null
        }

        private fun decodeBitmap(stream: InputStream): MpBitmap?{
            val bitmap: Bitmap?
            try {
                // BitmapFactory returns null instead of throwing on undecodable data; the checks
                // below only choose which error to report.
                bitmap = BitmapFactory.decodeStream(stream)
                if (bitmap == null) {
                    // A resource id has no file to check, so it fails at once.
                    val path = path ?: throw RsError("error", LocalizedStrings.translate("Landscape load error"), "Bitmap is null, resource=" + resourceId)
                    val file = File(path)
                    if (!file.exists()) {
                        val message = "Bitmap file missing, myPath=" + this.path
                        throw RsError("error", LocalizedStrings.translate("Landscape load error"), message)
                    }
                    analyticsAssert("BitmapLoadTask.loadJava(), bitmap is null, but file exists", "myPath=" + this.path)
                    throw RsError("error", LocalizedStrings.translate("Landscape load error"), "Bitmap is null, but file exists")
                }
                // The Android bitmap is recycled once createRgbaTexture returns, so only the
                // MpBitmap result stays.
                val result = TextureUtil.createRgbaTexture(bitmap, key, backgroundColor)
                bitmap.recycle()
                return result
            } catch (e: IOException) {
                severe("bitmap not found, path: \"" + path + "\"")
                return null

            }
        }

        /**
         * Every outcome except a missing stream is delivered through the single post at the end.
         */
        override fun doRun() {
            var colors: WallpaperColors? = null
            val stream = openStream()
            if (stream == null) {
                severe("bitmap not found, path: \"" + this.path + "\"")
                errorFinish(RsError("fileNotFound", "Bitmap not found"))
                return
            }
            var loadError: RsError? = null
            // Resources always take the BitmapFactory branch. This branch reads the whole stream
            // into a byte array before decoding.
            if (usePixiDecoder && path != null) {
                try {
                    decoded = BitmapDecoder.decode(stream.readBytes())
                } catch (e: OutOfMemoryError) {
                    // Out of memory is kept apart from other failures, so it gets its own error
                    // code and analytics event.
                    CrashReporter.setString("path", path)
                    CrashReporter.setString("e", e.message)
                    CrashReporter.recordException(OutOfMemoryError("Bitmap load"))

                    loadError = RsError("outOfMemory", "Out of memory bitmap load").apply { details = e.message }
                    val eventParams =  HashMap<String, String>()
                    eventParams.put("path", path)
                    Analytics.sendEvent("bitmap_load_error_oom", eventParams)

                } catch (e: Exception) {
                    // In debug builds the exception is recorded and then rethrown on the posting
                    // thread, so it surfaces there. loadError is still set below.
                    if (CoreConfig.debug) {
                        App.threadController.postTask {
                            CrashReporter.setString("path", path)
                            CrashReporter.setString("e", formatStackTrace(e))
                            CrashReporter.setString("e2", e.toString())
                            CrashReporter.recordException(e)
                            if (CoreConfig.debug) throw e
                        }
                    }
                    loadError = RsError("error", "Bitmap load error").apply { details = e.message }

                    CrashReporter.setString("path", path)
                    CrashReporter.recordException(IllegalStateException("Bitmap load error"))

                    val eventParams =  HashMap<String, String>()
                    eventParams.put("path", path)
                    Analytics.sendEvent("bitmap_load_error", eventParams)

                }
            } else {
                try {
                    decoded = decodeBitmap(stream)
                    // decodeBitmap returns null only after an IOException that it has already
                    // logged.
                    if (decoded == null){
                        loadError = RsError("error", "Unknown error")
                    }
                } catch (e: OutOfMemoryError) {
                    analyticsAssert("BitmapLoadTask.OutOfMemory",
                        """
     myPath=$path, e...
     ${formatStackTrace(e)}
     """.trimIndent()
                    )
                    loadError = RsError("outOfMemory", "Out of memory")
                } catch (e: RsError) {
                    // An RsError from decodeBitmap already carries a translated message and is
                    // passed on unchanged.
                    loadError = e
                } catch (e: Error) {
                    loadError = RsError("error", LocalizedStrings.translate("Error"), e.message)
                }

            }

            try {
                // The stream is closed after either decoder, whether or not decoding failed; for
                // an archive entry, closing the zip stream closes the archive too.
                stream.close()
            } catch (e: IOException) {
                // do nothing
            }

            // WallpaperColors.fromBitmap needs API 27. The decoded MpBitmap is turned back into an
            // Android bitmap for it, and that temporary bitmap is recycled.
            if (loadError == null && extractWallpaperColors && Build.VERSION.SDK_INT >= 27) {
                val start = App.nowMs()
                val bitmap = checkNotNull(MpBitmapConverter.toAndroidBitmap(checkNotNull(decoded)))
                colors = android.app.WallpaperColors.fromBitmap(bitmap)
                bitmap.recycle()
                debug("wallpaperColors extracted ms=" + (App.nowMs() - start) + ", thread=" + Thread.currentThread())
            }
            // decoded, loadError and colors are handed over together, so wallpaperColors is set
            // before onLoadFinish finishes the task.
            threadController.postTask {
                if (extractWallpaperColors && Build.VERSION.SDK_INT >= 27) {
                    wallpaperColors = colors
                }
                onLoadFinish(decoded, loadError)
            }
        }
    }

    companion object {

        /**
         * When false, every load goes through BitmapFactory and decodeBitmap.
         */
        @JvmField
        var usePixiDecoder = true

    }
}
