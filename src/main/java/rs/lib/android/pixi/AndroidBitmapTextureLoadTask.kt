/*
 * Loads the bitmap for a texture through a child BitmapRequestLoadTask and hands the result to the
 * renderer. doInit selects or creates the texture and starts the child. When the child finishes,
 * BitmapLoadListener checks the renderer state, cancellation, errors, a missing bitmap and
 * disposal. It then posts setBitmap to the renderer's thread controller and the GL upload to the
 * GL thread. Construction and doInit both require the current thread controller to be the
 * renderer's. doCancel detaches the listener before cancelling the child.
 */
package rs.lib.android.pixi

import rs.core.Platform
import rs.core.RsError
import rs.core.event.ObjectEventListener
import rs.core.log
import rs.core.severe
import rs.core.system.ContextIdHolder
import rs.core.system.PathHolder
import rs.core.system.SystemInfo
import rs.core.task.TaskEvent
import rs.lib.android.bitmap.BitmapRequestLoadTask
import rs.lib.mp.bitmap.MpBitmap
import rs.lib.mp.pixi.DebugFlags
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.TextureHolder

class AndroidBitmapTextureLoadTask : MpBitmapTextureLoadTask {
    /**
     * This cast fails if the texture is null or is an MpTexture of another type.
     */
    val bitmapTexture: AndroidBitmapTexture
        get() {
            return texture as AndroidBitmapTexture
        }

    private var path: String? = null
    private var locator: SystemInfo? = null
    /**
     * Non-null only while a child load is in flight. Both finish and cancel clear it.
     */
    private var bitmapLoadTask: BitmapRequestLoadTask? = null
    /**
     * A single instance is kept so the same reference can be removed from the child's finish
     * signal.
     */
    private val onBitmapLoadFinish = BitmapLoadListener()
    private lateinit var renderer: StageRenderer

    constructor(texture: AndroidBitmapTexture) : super() {
        this.texture = texture
        // Falls back to "resource:" plus the locator when the texture has no path.
        name = texture.getPath() ?: "resource:" + texture.getLocator()
        this.path = texture.getPath()
        this.locator = texture.getLocator()
        this.renderer = texture.textureManager.renderer
    }

    constructor(renderer: StageRenderer, locator: SystemInfo, texture: MpTexture?): super() {
        this.locator = locator
        name = "resource:" + locator
        this.renderer = renderer
        if (threadController !== renderer.threadController) {
            throw RuntimeException("main thread, resource=" + locator)
        }
        this.texture = texture
    }

    constructor(renderer: StageRenderer, path: String, texture: MpTexture?): super(){
        this.path = path
        name = path
        this.renderer = renderer
        if (threadController !== renderer.threadController) {
            throw RuntimeException("main thread, path=" + path)
        }
        this.texture = texture
    }

    /**
     * A locator takes precedence over a path. checkNotNull throws if neither is set. flags is
     * passed in the id position.
     */
    private fun createTexture() {
        val locator = this.locator
        val path = this.path
        val texture : MpTexture
        if (locator != null) {
                texture = AndroidBitmapTexture(renderer.textureManager, locator, flags, subTextureCount)
        }
        else {
            texture = AndroidBitmapTexture(renderer.textureManager, checkNotNull(path), flags, subTextureCount)
        }
        texture.isEnabled = isMonochrome
        texture.filter = filter
        texture.priority = priority
        this.texture = texture
    }

    override fun doInit() {
        // A supplied existingTexture replaces any texture given to a constructor.
        if (existingTexture != null) {
            texture = existingTexture
        }
        if (texture == null) {
            createTexture()
        }
        if (threadController !== renderer.threadController) {
            throw RuntimeException("main thread, expecting GL thread")
        }
        if (DebugFlags.isEnabled) {
            log("BitmapTextureLoadTask.doStart(), path=${bitmapTexture.getPath()}, resource=${bitmapTexture.getLocator()}")
        }

        // A child load starts only for sub-texture drawing or when no bitmap is attached yet;
        // otherwise doInit starts nothing.
        if (isUsingSubTextures || bitmapTexture.bitmap == null) {
            val path = path
            val resource = locator
            val task: BitmapRequestLoadTask
            // A direct path wins. A locator must be a PathHolder or a ContextIdHolder, and any
            // other type throws.
            if (path != null) {
                task = BitmapRequestLoadTask(Platform.getContext(), path, renderer.name)
            }
            else {
                if (resource == null) {
                    throw IllegalStateException("Unexpected input")
                }
                if (resource is PathHolder) {
                    task = BitmapRequestLoadTask(Platform.getContext(), resource.path, renderer.name)
                }
                else if (resource is ContextIdHolder) {
                    task = BitmapRequestLoadTask(resource.context, resource.sourceId, renderer.name)
                }
                else {
                    throw IllegalStateException("Unexpected locator")
                }
            }

            // Monochrome textures get tint 0, and all others get 0xffffff.
            task.setTintColor(if (isMonochrome) 0 else 0xffffff)
            task.setPreserveAlpha(isWallpaperTexture)
            this.bitmapLoadTask = task
            // The listener is attached before the child is started, so a finish that happens
            // during start() is still seen.
            task.onFinishSignal.add(onBitmapLoadFinish)
            add(task)
            task.start()
        }
    }

    override fun doFinish(e: TaskEvent) {
    }

    override fun doCancel() {
        val bitmapLoadTask = this.bitmapLoadTask
        if (bitmapLoadTask != null) {
            // The listener is detached first so that cancelling the child does not run
            // onBitmapLoadFinish.
            bitmapLoadTask.onFinishSignal.remove(onBitmapLoadFinish)
            bitmapLoadTask.cancel()
            this.bitmapLoadTask = null
        }
    }

    private fun applyBitmap(t: AndroidBitmapTextureLoadTask, bitmap: MpBitmap) {
        // With sub-textures the bitmap is drawn into the atlas instead, so it is not attached.
        if (!t.isUsingSubTextures) {
            t.bitmapTexture.setBitmap(bitmap)
        }
    }

    private fun uploadBitmapToTexture(texture: MpTexture, t: AndroidBitmapTextureLoadTask, bitmap: MpBitmap, bitmapTask: BitmapRequestLoadTask) {
        // A texture disposed before the GL job runs only releases the child's resources.
        if (texture.isDisposed) {
            bitmapTask.releaseResources()
            return
        }
        if (t.isUsingSubTextures) {
            val textureTransform = t.subTextureTransform
            if (textureTransform == null) throw IllegalStateException("Required value was null.")
            // Sub-texture mode requires subTextureTransform and throws without it; whole-bitmap
            // mode uploads through texture.create().
            texture.drawSubTexture(bitmap, textureTransform.e())
        } else {
            texture.create()
        }
        bitmapTask.releaseResources()
    }

    private inner class BitmapLoadListener : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            onBitmapLoadFinish(value)
        }

        private fun onBitmapLoadFinish(event: TaskEvent) {
            // Cleared first so that a later doCancel does not touch a child that has already
            // finished.
            bitmapLoadTask = null
            // Only logged; processing continues even though this task was cancelled.
            if (isCancelled) {
                severe("onBitmapLoadFinish, this task cancelled")
            }
            val task = event.task as BitmapRequestLoadTask
            task.onFinishSignal.remove(this)
            val texture = requireTexture()
            val renderer = texture.textureManager.renderer

            // renderer was disposed
            if (renderer.isFinished) {
                errorFinish(RsError("error", "renderer is disposed"))
                return
            }
            // A cancelled child cancels this task. A child error releases its resources and
            // returns without finishing this task here.
            if (task.isCancelled) {
                cancel()
                return
            }
            val error = task.error
            if (error != null) {
                task.releaseResources()
                return
            }
            val bitmap = task.getLoadedBitmap()
            if (bitmap == null) {
                val message = "SimpleTextureLoadTask.onBitmapLoadFinish(), task.getBitmap() is null, name=${bitmapTexture.name}, error=${task.error}, cancelled=${task.isCancelled}, finished=${task.isFinished}"
                severe(message)
                task.releaseResources()
                errorFinish(RsError("error", message))
                return
            }

            // Skips the upload when the texture is gone or a whole bitmap is already attached, and
            // frees the new bitmap.
            if (texture.isDisposed || (!isUsingSubTextures && bitmapTexture.bitmap != null)) {
                log("rare case to release bitmap, bitmapTexture.name=${bitmapTexture.name}")
                task.releaseResources()
                return
            }

            // Wallpaper colors are copied only when the whole bitmap backs the texture.
            if (isWallpaperTexture && !isUsingSubTextures) {
                texture.params.colors = task.getWallpaperColors()
            }

            val threadController = renderer.threadController
            // setBitmap runs through the renderer's thread controller, while the upload and the
            // release of the child's resources run on the GL thread.
            threadController.postTask { applyBitmap(this@AndroidBitmapTextureLoadTask, bitmap) }
            renderer.queueOnGlThread { uploadBitmapToTexture(texture, this@AndroidBitmapTextureLoadTask, bitmap, task) }
        }
    }

    /**
     * Each create call builds a new load task bound to the same texture.
     */
    class LoadTaskFactory(private val texture: AndroidBitmapTexture) : TextureHolder.Factory() {
        override fun create(): TextureHolder {
            return AndroidBitmapTextureLoadTask(texture)
        }
    }
}
