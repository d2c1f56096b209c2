/*
 * Reads the whole image into memory once and decodes it, subsampled and then rescaled when its
 * longer side exceeds maxSize. It then rotates the bitmap by the EXIF orientation read from the
 * same bytes and compresses it to JPEG at quality 70. jpegBytes is set only when compression
 * succeeds, and stays null on every early return.
 */
package yo.skyeraser

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.floor
import kotlin.math.roundToInt
import rs.core.app
import rs.core.info
import rs.core.severe
import rs.core.task.CoroutineTask
import rs.lib.RsSystemContext
import rs.lib.util.ExifHelper
import yo.lib.util.stream.StreamSource
import yo.skyeraser.mp.core.PhotoLandscapeHelper

/**
 * Loads the source image, downscales it to fit maxSize, applies EXIF rotation
 * and compresses the result to JPEG.
 */
class PreparePhotoTask(
    private val imageStreamProvider: StreamSource,
    private val maxSize: Int,
) : CoroutineTask(app()) {

    private val context = RsSystemContext.requireInstance().appContext

    var jpegBytes: ByteArray? = null
        private set

    override fun doRun() {
        // A failure to open the stream is logged and ends the run with no result, while a null
        // stream throws instead.
        val stream = try {
            imageStreamProvider.openStream()
        } catch (e: Exception) {
            severe(e)
            return
        } ?: error("Required value was null.")

        val imageBytes = stream.readBytes()
        stream.close()

        // This bounds-only decode fills outWidth and outHeight without allocating pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, options)
        info("AuthorLandscape.PreparePhotoForInferenceTask", "run: source=${options.outWidth}x${options.outHeight}, maxSize=$maxSize")

        val sourceMax = maxOf(options.outHeight, options.outWidth)
        // For example, a 4000x3000 source with maxSize 1000 gives scale 4.0, while an 800x600
        // source gives 1 and takes the plain full decode.
        val scale = if (sourceMax > maxSize) sourceMax.toFloat() / maxSize else 1f

        var bitmap = if (scale > 1) {
            options.inJustDecodeBounds = false
            options.inSampleSize = PhotoLandscapeHelper.getSampleSize(floor(scale).roundToInt(), false)
            var bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, options)
            // Subsampling alone may leave the bitmap larger than maxSize. A 2000x1500 result with
            // maxSize 1000 gets ratio 0.5 and becomes 1000x750.
            if (bmp != null && (bmp.width > maxSize || bmp.height > maxSize)) {
                val ratio = maxSize.toFloat() / maxOf(bmp.width, bmp.height)
                val scaled = Bitmap.createScaledBitmap(
                    bmp,
                    (bmp.width * ratio).roundToInt(),
                    (bmp.height * ratio).roundToInt(),
                    false,
                )
                bmp.recycle()
                bmp = scaled
            }
            bmp
        } else {
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, BitmapFactory.Options())
        }
        // If decoding fails, the task ends here and jpegBytes stays null.
        if (bitmap == null) return

        // A fresh stream over the buffered bytes is used here because the source stream has
        // already been read and closed.
        val rotationStream = ByteArrayInputStream(imageBytes)
        val rotation = ExifHelper.instance.readOrientation(rotationStream)
        rotationStream.close()
        info("AuthorLandscape.PreparePhotoForInferenceTask", "run: rotation=$rotation")
        if (rotation != 0) {
            val matrix = Matrix().apply { setRotate(rotation.toFloat()) }
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            bitmap.recycle()
            bitmap = rotated
        }

        val output = ByteArrayOutputStream()
        val compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output)
        if (compressed) {
            info("AuthorLandscape.PreparePhotoForInferenceTask", "run: result ${bitmap.width}x${bitmap.height}")
            jpegBytes = output.toByteArray()
        }
        bitmap.recycle()
    }
}
