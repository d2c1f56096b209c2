/*
 * Reads a landscape photo's bytes, decodes and downsamples them in a coroutine task, keeps a
 * single-channel bitmap and gives it to the texture when the task finishes. startLoading adds a
 * no-op child task that holds this task open, and decoding posts either an error or
 * manualTask.done() back through threadController. An outOfMemory error while producing the
 * one-channel bitmap is retried with a doubled sample size up to 16, and doFinish moves the result
 * into the texture with the sample size as its priority.
 */
package yo.lib.mp.gl.landscape.photo

import rs.core.CoreConfig
import rs.core.RsError
import rs.core.locale.LocalizedStrings
import rs.core.service.CrashReporter
import rs.core.task.NoOpTask
import rs.core.task.TaskEvent
import rs.lib.mp.bitmap.MpBitmap
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureHolder
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Loads a landscape photo file into a grayscale texture.
 */
class GrayscaleTextureLoadTask : TextureHolder {
    private val landscapeInfo: LandscapeInfo
    private val fileName: String
    private var loadedBitmap: MpBitmap? = null
    private var scaledBitmap: MpBitmap? = null
    private var fileHelper: PhotoFileHelper? = null
    /**
     * The divisor applied to both dimensions, doubled after each failed attempt.
     */
    private var sampleSize = 0
    /**
     * Zero or below means the sample size is computed from the photo bytes.
     */
    var sampleSizeHint = 0
    private val manualTask: NoOpTask = NoOpTask()

    constructor(bitmapTexture: MpTexture, landscapeInfo: LandscapeInfo, fileName: String) {
        this.texture = bitmapTexture
        this.landscapeInfo = landscapeInfo
        this.fileName = fileName
        name = "LandscapeGrayscaleTextureLoadTask, url=" + landscapeInfo.id + "/" + fileName
        manualTask.name = "manual for " + name
        bitmapTexture.name = name
        userCanRetryAfterError = true
    }

    private fun startLoading() {
        // The child task keeps this task from finishing until the decoding result is posted and
        // manualTask.done() is called.
        add(manualTask)
        manualTask.start()
        startNewCoroutineTask {
            decodePhoto()
        }
    }

    private fun decodePhoto() {
        val landscapeId = this.landscapeInfo.id ?: throw IllegalStateException("Required value was null.")
        val helper = try {
            PhotoFileHelper(this.landscapeInfo).also { this.fileHelper = it }
        } catch (e: RsError) {
            scheduleError(e.message)
            return
        }
        if (!helper.exists(this.fileName)) {
            scheduleError("File not found, name=" + this.fileName)
            return
        }
        val photoBytes = helper.read(this.fileName)
        if (photoBytes == null) {
            scheduleError("Error reading photo, name=" + this.fileName)
            return
        }
        this.sampleSize = if (sampleSizeHint > 0) sampleSizeHint else SampleSizeCalculator.calculate(photoBytes)
        // Retry with a doubled sample size until the conversion succeeds or the limit is passed
        while (this.sampleSize <= 16) {
            try {
                val decodedBitmap = decodeBitmap(photoBytes)
                this.loadedBitmap = decodedBitmap
                // decodeBitmap returns null after an outOfMemory during load or resize, and that
                // case ends the load with an error rather than a retry.
                if (decodedBitmap == null) {
                    CrashReporter.setString("landscapeId", landscapeId)
                    CrashReporter.setString("fileName", this.fileName)
                    CrashReporter.recordException(IllegalStateException("Can't load landscape image"))
                    scheduleError("Can't load landscape")
                    return
                }
                if (decodedBitmap.isReleased) {
                    CrashReporter.setString("landscapeId", landscapeId)
                    CrashReporter.setBoolean("cancelled", isCancelled())
                    CrashReporter.setBoolean("disposed", isDisposed)
                    CrashReporter.recordException(IllegalStateException("Bitmap recycled"))
                    return
                }
                // A one-channel bitmap is copied and a multi-channel one has its first channel
                // extracted, so scaledBitmap is a separate bitmap that outlives the release of
                // loadedBitmap in finally.
                this.scaledBitmap =
                    if (decodedBitmap.channels == 1) {
                        decodedBitmap.copy()
                    } else {
                        decodedBitmap.extractChannel(0)
                    }
                // break skips the doubling, so sampleSize keeps the value that succeeded.
                break
            } catch (e: RsError) {
                // An outOfMemory error schedules nothing here; the loop doubles sampleSize and
                // tries again, e.g. 2, 4, 8, 16, after which 32 ends the loop with the sample size
                // error.
                if (e.id != "outOfMemory") {
                    scheduleError(e.message)
                }
            } finally {
                disposeLoadedBitmap()
            }
            this.sampleSize *= 2
        }
        if (this.sampleSize > 16) {
            scheduleError("Sample size greater than 16")
        } else {
            scheduleFinish()
        }
    }

    private fun scheduleError(message: String?) {
        threadController.post {
            // Only a task that is neither cancelled nor already failed decrements pendingLoadCount
            // and ends; otherwise the bitmaps are released.
            if (!this.isCancelled() && this.error == null) {
                CoreConfig.pendingLoadCount = CoreConfig.pendingLoadCount - 1
                this.errorFinish(RsError("error", LocalizedStrings.translate("Landscape load error"), message))
            } else {
                disposeScaledBitmap()
                disposeLoadedBitmap()
            }
        }
    }

    private fun scheduleFinish() {
        // Nothing is posted once the thread controller is disposed.
        if (threadController.isDisposed) {
            return
        }
        threadController.post {
            if (!this.isCancelled() && this.error == null) {
                CoreConfig.pendingLoadCount = CoreConfig.pendingLoadCount - 1
                this.manualTask.done()
            } else {
                disposeScaledBitmap()
                disposeLoadedBitmap()
            }
        }
    }

    private fun decodeBitmap(photoBytes: ByteArray): MpBitmap? {
        var bitmap: MpBitmap? = null
        try {
            bitmap = MpBitmap()
            bitmap.load(photoBytes, 1)
            // Integer division: a 4000 x 3000 photo at sample size 4 becomes 1000 x 750.
            bitmap.resize(bitmap.width / sampleSize, bitmap.height / sampleSize, 0)
        } catch (e: RsError) {
            // An error raised before the bitmap exists is rethrown; an outOfMemory during load or
            // resize releases the bitmap, is reported and yields null.
            if (bitmap == null) throw e
            if (e.id == "outOfMemory") {
                bitmap.release()
                CrashReporter.setString("landscapeId", landscapeInfo.id)
                CrashReporter.recordException(e)
                return null
            }
            throw e
        } finally {
            // The file helper is disposed after every decode attempt; later attempts reuse the
            // bytes already read.
            fileHelper?.dispose()
        }
        return bitmap
    }

    private fun disposeLoadedBitmap() {
        loadedBitmap?.release()
        loadedBitmap = null
    }

    private fun disposeScaledBitmap() {
        scaledBitmap?.release()
        scaledBitmap = null
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // The bitmap is set on the texture and the field cleared, so this task's dispose helpers
        // no longer release it.
        if (scaledBitmap != null && !isCancelled() && error == null) {
            requireTexture().setBitmap(checkNotNull(this.scaledBitmap))
            requireTexture().priority = this.sampleSize
            scaledBitmap = null
        }
    }

    override fun doInit() {
        if (threadController.isDisposed) {
            // Results can only be posted through a live thread controller, so the task is
            // cancelled instead of loading.
            CrashReporter.recordException(IllegalStateException("Running GrayscaleTextureLoadTask doesn't make sense if glThreadController disposed"))
            cancel()
        } else {
            startLoading()
        }
    }

    /**
     * A retry repeats the whole load, re-adding manualTask and starting a new decode.
     */
    override fun doRetry(force: Boolean) {
        startLoading()
    }

    class Factory(
        private val texture: MpTexture,
        private val landscapeInfo: LandscapeInfo,
        private val fileName: String,
    ) : TextureHolder.Factory() {
        /**
         * Copied into each created task as its sampleSizeHint.
         */
        var sampleSizeHint = 0

        override fun create(): TextureHolder {
            val task = GrayscaleTextureLoadTask(this.texture, landscapeInfo, this.fileName)
            task.sampleSizeHint = this.sampleSizeHint
            return task
        }
    }
}
