/*
 * Loads everything a photo landscape view needs to draw, as one composite task: the masked photo
 * texture plus the optional depth, parallax and water-mask textures named by the view manifest.
 * doStart queues the child tasks in order. When the landscape id is an http address, a main-thread
 * download of the files comes first. onPhotoReady lets the photo reach its texture early in
 * preview mode. On success, doFinish publishes the results, computes the water mask's bounds and
 * schedules texture creation on the renderer thread. After cancellation or error, it disposes
 * every texture and cancels or releases the inner photo loader.
 */
package yo.lib.mp.gl.landscape.photo

import rs.core.MpLogger
import rs.core.App
import rs.core.system.DeviceInfo
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.lib.mp.bitmap.MpBitmap
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureHolder
import yo.lib.mp.model.landscape.LandscapeViewManifest
import yo.lib.mp.model.landscape.ParallaxInfo

class PhotoLoadTask(private val landscapeView: PhotoLandscapeView) : CompositeTask() {
    /**
     * Filled during doStart and kept after doFinish only on success; otherwise all four textures
     * are disposed and set to null.
     */
    var photoTexture: MpTexture? = null
        private set
    /**
     * Blurred mask copy taken from the photo loader's masker when the task succeeds.
     */
    var photoMask: MpBitmap? = null
        private set
    var depthTexture: MpTexture? = null
        private set
    var parallaxTexture: MpTexture? = null
        private set
    var waterMaskTexture: MpTexture? = null
        private set
    /**
     * Enables the direct bitmap upload in onPhotoReady and the render request at the end of a
     * successful doFinish.
     */
    var previewMode = false
    /**
     * Kept so that doFinish can read its masker or cancel it.
     */
    private var photoLoadTask: PhotoTextureLoadTask? = null
    /**
     * Parallax loader whose error makes doFinish drop only the parallax texture, without failing
     * the task.
     */
    private var parallaxTask: TextureHolder? = null
    /**
     * Set to 1 / photo texture priority after success, e.g. priority 2 gives 0.5; otherwise it
     * stays 1.0.
     */
    var scale: Float = 1.0F
        private set

    /**
     * Queues the child tasks, each added with "successive". A landscape must exist. Its localPath
     * is required unless it is a content URI; if it is missing, a RuntimeException carries the
     * landscape info and the logger's log.
     */
    override fun doStart() {
        val myLandscapeView = landscapeView
        check(myLandscapeView.landscape != null) {
            "myLandscapeView.landscape is null, v.isDisposed=${myLandscapeView.isDisposed}, v.isAttached=${myLandscapeView.isAttached}, v.name=${myLandscapeView.name}"
        }
        val landscapeInfo = myLandscapeView.viewInfo.landscapeInfo
        val requireNotNull = !landscapeInfo.isContentUri

        if (requireNotNull && landscapeInfo.localPath == null) {
            throw RuntimeException(
                """
    myLandscapeInfo.localPath missing, url=${landscapeInfo.id}, myLandscapeInfo...
    $landscapeInfo, log...
    ${MpLogger.log}
""".trimIndent()
            )
        }
        val location = landscapeInfo.id
        val viewInfo = myLandscapeView.viewInfo
        viewInfo.manifest.let { manifest: LandscapeViewManifest ->
            val depthInfo = manifest.depthInfo
            val parallaxInfo: ParallaxInfo? = manifest.parallaxInfo
            val water = manifest.water

            // The http prefix already covers https. The downloads are built on the main thread
            // only when that step runs, and are left out, giving an empty composite, if this task
            // has already finished.
            if (location.startsWith("http") || location.startsWith("https")) {
                val mainThreadDispatcher = App.getMainThread()
                val builder = object: TaskBuilder {
                    override fun build(): Task2 {
                            val filesDownloadTask = CompositeTask()
                            if (!this@PhotoLoadTask.isFinished) {
                                filesDownloadTask.add(landscapeView.createFileDownloadTask("photo.jpg"))
                                filesDownloadTask.add(landscapeView.createFileDownloadTask("mask.png"))
                                if (depthInfo != null) {
                                    filesDownloadTask.add(landscapeView.createFileDownloadTask("depth_map.jpg"))
                                }
                                if (parallaxInfo != null) {
                                    // The parallax and water downloads are added with true as the
                                    // second argument, as are their load tasks below, unlike the
                                    // photo, mask and depth.
                                    filesDownloadTask.add(landscapeView.createFileDownloadTask("parallax_map.jpg"), true)
                                }
                                if (water != null) {
                                    filesDownloadTask.add(landscapeView.createFileDownloadTask("water_mask.png"), true)
                                }
                            }
                            return filesDownloadTask
                        }
                    }
                val t: ThreadSwitchTask = ThreadSwitchTask(mainThreadDispatcher, builder)
                t.name = "PhotoLoadTask.filesDownloadTask"
                add(t, false, "successive")
            }
            val landscapeName = landscapeInfo.manifest.name
            // The photo texture's loader enables and inverts the mask. The texture's callback is
            // the builder itself, and the builder's bitmap callback forwards to onPhotoReady.
            val photoTexture2: MpTexture = MpTexture(landscapeView.renderer.textureManager, 2)
            val myTextureHolder = PhotoTextureLoadTask.Builder(photoTexture2, viewInfo)
            myTextureHolder.callback = { p: MpBitmap -> onPhotoReady(photoTexture2, p) }
            myTextureHolder.enableMask = true
            myTextureHolder.invertMask = true
            photoTexture2.callback = myTextureHolder
            val photoLoadTask2: TextureHolder = myTextureHolder.create()
            // The cast expects the builder to create a PhotoTextureLoadTask; doFinish relies on
            // this reference being set.
            val photoLoadTask = photoLoadTask2 as PhotoTextureLoadTask
            this.photoLoadTask = photoLoadTask
            photoTexture2.name = "photo, landscape.name=" + landscapeName
            add(photoLoadTask2, false, "successive")
            this.photoTexture = photoTexture2

            if (depthInfo != null) {
                // File names take the view id as a prefix, as the photo's do; for example, id "a"
                // gives a_depth_map.jpg. Without an id the bare name is used.
                val fileName: String = viewInfo.id?.let { it + "_depth_map.jpg" } ?: "depth_map.jpg"
                val myTextureHolder2: MpTexture = MpTexture(landscapeView.renderer.textureManager, 2)
                val grayscaleTextureLoadTaskBuilder =
                    GrayscaleTextureLoadTask.Factory(myTextureHolder2, landscapeInfo, fileName)
                add(grayscaleTextureLoadTaskBuilder.create(), false, "successive")
                myTextureHolder2.callback = grayscaleTextureLoadTaskBuilder
                myTextureHolder2.name = "depth, landscape.name=" + landscapeName
                this.depthTexture = myTextureHolder2
            }

            if (parallaxInfo != null) {
                val fileName: String = viewInfo.id?.let { it + "_parallax_map.jpg" } ?: "parallax_map.jpg"
                val myTextureHolder2: MpTexture = MpTexture(landscapeView.renderer.textureManager, 2)
                val grayscaleTextureLoadTaskBuilder =
                    GrayscaleTextureLoadTask.Factory(myTextureHolder2, landscapeInfo, fileName)
                val parallaxLoadTask: TextureHolder = grayscaleTextureLoadTaskBuilder.create()
                parallaxTask = parallaxLoadTask
                add(parallaxLoadTask, true, "successive")
                myTextureHolder2.callback = grayscaleTextureLoadTaskBuilder
                myTextureHolder2.name = "parallax, landscape.name=" + landscapeName
                this.parallaxTexture = myTextureHolder2
            }

            if (water != null) {
                val fileName: String = viewInfo.id?.let { it + "_water_mask.png" } ?: "water_mask.png"
                val myTextureHolder2: MpTexture = MpTexture(landscapeView.renderer.textureManager, 2)
                val grayscaleTextureLoadTaskBuilder = GrayscaleTextureLoadTask.Factory(myTextureHolder2, landscapeInfo, fileName)
                with(grayscaleTextureLoadTaskBuilder) {
                    // Only the water mask sets a sample size hint of 1; the depth and parallax
                    // maps keep the factory's default.
                    sampleSizeHint = 1
                    add(create(), true, "successive")
                }
                myTextureHolder2.callback = grayscaleTextureLoadTaskBuilder
                myTextureHolder2.name = "water mask, landscape.name=" + landscapeName
                this.waterMaskTexture = myTextureHolder2
            }

            return
        }
    }

    /**
     * Puts the decoded photo straight into the texture only in preview mode, and only on devices
     * whose DeviceInfo is available and reports SDK 27 or later.
     */
    private fun onPhotoReady(texture: MpTexture, photo: MpBitmap) {
        if (DeviceInfo.isAvailable && previewMode && DeviceInfo.getSdkVersion() >= 27) {
            texture.setBitmap(photo)
        }
    }

    /**
     * Runs after the child tasks end, and calls super.doFinish before the checks below.
     * photoLoadTask must have been set by doStart, or checkNotNull throws.
     */
    override fun doFinish(e: TaskEvent) {
        val photoLoadTask2 = checkNotNull(photoLoadTask)
        val self = this
        super.doFinish(e)
        if (!self.isCancelled && error == null) {
            val myParallaxTask = parallaxTask
            // A failed parallax load is tolerated: only its texture is disposed and dropped.
            if (myParallaxTask?.error != null) {
                parallaxTexture?.dispose()
                parallaxTexture = null
            }
            val photoTexture2 = checkNotNull(photoTexture)
            this.scale = 1.0f / photoTexture2.priority
            this.photoMask = photoLoadTask2.photoMasker.maskedBitmap
            val bitmap = waterMaskTexture?.bitmap
            if (bitmap != null) {
                val water = landscapeView.viewInfo.manifest.water
                if (water == null) throw IllegalStateException("Required value was null.")
                // The bounds are computed only when absent and are stored on the manifest's water
                // info, so later loads reuse them.
                if (water.maskRect == null) {
                    water.maskRect = computeMaskRect(bitmap)
                }
            }
            if (self.previewMode) {
                landscapeView.landscape.renderer.requestRender()
            }

            // Texture creation is posted to the renderer thread and skipped entirely if the photo
            // texture was disposed in the meantime.
            photoTexture2.textureManager.renderer.threadController.post {
                if (photoTexture2.isDisposed) {
                    return@post
                }
                photoTexture2.create()
                depthTexture?.create()
                parallaxTexture?.create()
                waterMaskTexture?.create()
            }
        } else {
            // Failure or cancellation: every texture that exists is disposed and set to null.
            if (photoTexture != null) {
                photoTexture?.dispose()
                photoTexture = null
            }
            if (depthTexture != null) {
                depthTexture?.dispose()
                depthTexture = null
            }
            if (parallaxTexture != null) {
                parallaxTexture?.dispose()
                parallaxTexture = null
            }
            if (waterMaskTexture != null) {
                waterMaskTexture?.dispose()
                waterMaskTexture = null
            }
            // A photo loader that is still running is cancelled. Otherwise its masker's bitmaps
            // are released here and the reference is dropped.
            if (photoLoadTask2.isRunning) {
                photoLoadTask2.cancel()
            } else {
                photoLoadTask2.photoMasker.release()
                photoLoadTask = null
            }
        }
    }

    // Bounding box of the non-zero mask pixels, in 0..1 coordinates.
    fun computeMaskRect(mask: MpBitmap): Rect2 {
        // Four scans stop at the first non-zero pixel: rows from the top and from the bottom, then
        // columns from the left and from the right, reading pixels row-major at width*row +
        // column. Edges are divided by dimension minus 1. For example, height 101 with the first
        // hit in row 10 and the last in row 90 gives top 0.1, bottom 0.9 and a height of 0.8. An
        // all-zero mask keeps the defaults, giving the full 0, 0, 1, 1 rect.
        val pixels = checkNotNull(mask.data)
        var top = 0.0f
        var location: Int
        var found = false
        location = 0
        while (location < mask.height && !found) {
            for (i in 0 until mask.width) {
                if (pixels[mask.width * location + i].toInt() != 0) {
                    top = location.toFloat() / (mask.height - 1)
                    found = true
                    break
                }
            }
            location++
        }
        location = mask.height - 1
        var bottom = 1.0f
        found = false
        while (location >= 0 && !found) {
            for (i in 0 until mask.width) {
                if (pixels[mask.width * location + i].toInt() != 0) {
                    bottom = location.toFloat() / (mask.height - 1)
                    found = true
                    break
                }
            }
            location--
        }
        var left = 0.0f
        location = 0
        found = false
        while (location < mask.width && !found) {
            for (i in 0 until mask.height) {
                if (pixels[mask.width * i + location].toInt() != 0) {
                    left = location.toFloat() / (mask.width - 1)
                    found = true
                    break
                }
            }
            location++
        }
        var right = 1.0f
        location = mask.width - 1
        found = false
        while (location >= 0 && !found) {
            for (i in 0 until mask.height) {
                if (pixels[mask.width * i + location].toInt() != 0) {
                    right = location.toFloat() / (mask.width - 1)
                    found = true
                    break
                }
            }
            location--
        }
        // The last two arguments are the extents right - left and bottom - top, not the far edges.
        return Rect2(left, top, right - left, bottom - top)
    }

    init {
        // Checked at construction as well as in doStart, so a task cannot be built for a view
        // without a landscape.
        if (landscapeView.landscape == null) {
            throw IllegalStateException("view.landscape is null unexpectedly")
        }
        name = "PhotoLoadTask(), landscape.id=" + landscapeView.viewInfo.landscapeInfo.id
    }
}
