package yo.skyeraser.activity

import android.graphics.Bitmap
import java.io.IOException
import rs.core.RsError
import rs.core.task.BaseTask
import rs.lib.RsSystemContext
import rs.lib.mp.pixi.PixiSize
import yo.skyeraser.core.ImageStore
import yo.skyeraser.mp.core.PhotoData
import yo.skyeraser.mp.core.PhotoLandscapeHelper
import yo.skyeraser.mp.util.Logger

/**
 * Loads a photo together with its mask in the background, restoring the mask
 * from backup when the photo has no decoded photo and no mask yet.
 */
class PhotoAndMaskLoadTask(
	private val sourcePhotoData: PhotoData,
	private val maxSize: Int,
	private val requireMask: Boolean,
) : BaseTask() {

	private var result: PhotoData? = null

	/**
	 * This stays null unless the load succeeded.
	 */
	public override fun compute(): PhotoData? = result

	public override fun doRun() {
		Logger.info("PhotoAndMaskLoadTask", "loadInBackground: hasBackup=%b", sourcePhotoData.hasBackup)
		val context = RsSystemContext.requireInstance().appContext
		val photoLoader = PhotoLandscapeHelper(context)
		var success = false
		var fullPhotoData: PhotoData? = null
		var maskBitmap: Bitmap? = null
		try {
			val photoData = PhotoData(sourcePhotoData)
			// The backup is used only when the photo has neither a decoded photo nor a mask. The flag
			// is cleared on both copies first, so a failed restore is not retried.
			if (sourcePhotoData.photo == null && sourcePhotoData.mask == null && sourcePhotoData.hasBackup) {
				sourcePhotoData.hasBackup = false
				photoData.hasBackup = false
				Logger.info("PhotoAndMaskLoadTask", "loadInBackground: restoring mask from backup ...")
				maskBitmap = ImageStore.getInstance(context).loadBitmap("mask")
				if (maskBitmap == null) {
					Logger.error("PhotoAndMaskLoadTask", "loadInBackground: problem restoring mask!!!")
					errorFinishThreadSafe(RsError("PHOTO_LOAD_ERROR", "Error"))
					return
				}
				val viewSize = PixiSize()
				viewSize.width = maskBitmap.width.toFloat()
				viewSize.height = maskBitmap.height.toFloat()
				// The view size comes from the restored mask, so the photo is loaded to match the
				// mask's dimensions.
				photoLoader.setScreenSize(viewSize)
				photoLoader.setMemoryScale(6)
				Logger.info("PhotoAndMaskLoadTask", "loadInBackground: restoring mask from backup ok")
			} else {
				maskBitmap = photoData.mask
				// From here the mask is held only in maskBitmap. Clearing the fields and caches
				// before the GC frees memory ahead of the full photo load.
				sourcePhotoData.mask = null
				photoData.mask = null
				sourcePhotoData.clearCache()
				photoData.clearCache()
			}
			Logger.debug("PhotoAndMaskLoadTask", "loadInBackground: invoking GC ...")
			Runtime.getRuntime().gc()
			Logger.info("PhotoAndMaskLoadTask", "loadInBackground: loading photoData ...")
			fullPhotoData = photoLoader.loadPhotoOrLandscape(photoData)
			// A maxSize of 0 skips rescaling. Otherwise the mask is resized to maxSize and the
			// original is recycled.
			if (maxSize != 0 && fullPhotoData!!.photo != null && maskBitmap != null && fullPhotoData.needsRescale()) {
				fullPhotoData.mask = photoLoader.rotateBitmap(maskBitmap, maxSize)
				maskBitmap?.recycle()
			} else if (fullPhotoData!!.photo != null && maskBitmap != null) {
				fullPhotoData.mask = maskBitmap
			}
			// Success needs a decoded photo, and also a mask when requireMask is set.
			if (fullPhotoData.photo != null && (!requireMask || fullPhotoData.mask != null)) {
				success = true
			}
		} catch (e: IOException) {
			Logger.error("PhotoAndMaskLoadTask", "loadInBackground: error %s", e.toString())
			Logger.exception(e)
			maskBitmap?.recycle()
		} catch (e: OutOfMemoryError) {
			Logger.error("PhotoAndMaskLoadTask", "loadInBackground: error %s", e.toString())
			e.printStackTrace()
			maskBitmap?.recycle()
		}

		Logger.info("PhotoAndMaskLoadTask", "loadInBackground: success=%b", success)
		if (success) {
			result = fullPhotoData
		} else {
			errorFinishThreadSafe(RsError("PHOTO_LOAD_ERROR", "Error"))
		}
	}
}
