/*
 * Loads a landscape photo bitmap through PhotoBitmapLoader in a coroutine task and attaches it to
 * a texture when the task succeeds. doInit and doRetry both start the loader. A loader error is
 * posted to the thread controller, where it finishes the task with a localized error. doFinish
 * decrements CoreConfig.loadingCount on cancel, or sets the bitmap and priority on success.
 * Builder passes its options on to the loader.
 */
package yo.lib.mp.gl.landscape.photo

import rs.core.CoreConfig
import rs.core.RsError
import rs.core.locale.LocalizedStrings
import rs.core.task.TaskEvent
import rs.lib.mp.bitmap.MpBitmap
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureHolder
import yo.lib.mp.model.landscape.LandscapeViewInfo

class PhotoTextureLoadTask(texture: MpTexture,
                           landscapeViewInfo: LandscapeViewInfo
) : TextureHolder() {
    val photoMasker: PhotoBitmapLoader

    private fun loadPhotoMasks() {
        photoMasker.load()

        photoMasker.error?.let {
            reportError(it)
        }

    }

    /**
     * Runs on the thread controller. The error must carry an id, and its message is kept as the
     * detail under a translated title.
     */
    private fun reportError(e: RsError) {
        threadController.post {
            CoreConfig.loadingCount = CoreConfig.loadingCount - 1
            val id = checkNotNull(e.id)
            errorFinish(RsError(id, LocalizedStrings.translate("Landscape load error"), e.message))
        }
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (isCancelled) {
            CoreConfig.loadingCount = CoreConfig.loadingCount - 1
            // The loader is released only if the task has already finished. Cancelled tasks never
            // reach the bitmap assignment below.
            if (isFinished) {
                photoMasker.release()
                return
            } else {
                return
            }
        }
        if (isSuccess) {
            val texture = requireTexture()
            texture.setBitmap(photoMasker.photoBitmap)
            // The loader's sample size becomes the texture priority.
            texture.priority = photoMasker.sampleSize
        }
    }

    override fun doInit() {
        requireTexture().textureManager.renderer.threadController.assertThread()
        startNewCoroutineTask { loadPhotoMasks() }
    }

    override fun doRetry(retry: Boolean) {
        startNewCoroutineTask { loadPhotoMasks() }
    }

    init {
        this.texture = texture
        val ostTask = this
        val url = landscapeViewInfo.landscapeInfo.id
        ostTask.name = "PhotoTextureLoadTask, url=$url"
        texture.name = name
        userCanRetryAfterError = true
        photoMasker = PhotoBitmapLoader(landscapeViewInfo)
    }

    class Builder(private val texture: MpTexture, private val landscapeViewInfo: LandscapeViewInfo) : TextureHolder.Factory() {

        var callback: ((MpBitmap) -> Unit)? = null

        var invertMask = false
        var enableMask = false


        /**
         * enableMask maps to clearPixels and invertMask maps to saveShadow on the loader.
         */
        override fun create(): TextureHolder {
            val holder = PhotoTextureLoadTask(texture, landscapeViewInfo)
            val masker = holder.photoMasker
            masker.onLoaded = callback
            masker.clearPixels = enableMask
            masker.saveShadow = invertMask
            return holder
        }
    }

    companion object

}
