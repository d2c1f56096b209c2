/*
 * Produces JPEG thumbnail files for landscapes, either from the photo.jpg entry inside a landscape
 * archive or from a standalone photo. Both entry points store the target size in fields and return
 * an existing thumbnail file untouched. Otherwise they decode a downsampled bitmap, rotate it by
 * the default view's manifest rotation and compress it at quality 80 to the given path. Decoding
 * runs in two passes: bounds first, to pick a power-of-two sample size from the screen size, then
 * the real decode, centre-cropped to the target size and turned by the EXIF orientation. Per-call
 * state lives in fields shared by all calls on one instance.
 */
package yo.landcape.ui.mp.util.thumbnails

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ThumbnailUtils
import android.net.Uri
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import rs.core.android.androidAssert
import rs.core.file.FileSaver
import rs.core.service.CrashReporter
import rs.lib.AppLog
import rs.lib.RsSystemContext
import rs.lib.android.bitmap.BitmapUtil
import rs.lib.android.util.StreamUtils
import rs.lib.util.ExifHelper
import rs.lib.util.ScreenUtils
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.util.stream.FileStreamSource
import yo.lib.util.stream.InputStreamHelper
import yo.lib.util.stream.StreamSource
import yo.lib.util.stream.UriStreamSource
import yo.lib.util.stream.ZipContentStreamSource
import yo.skyeraser.mp.core.PhotoLandscapeHelper

class LandscapeThumbnailHelper {
    private val context: Context = RsSystemContext.getInstance().appContext
    private val exifReader: PhotoLandscapeHelper
    private var targetWidth = 0
    private var targetHeight = 0
    /**
     * Result of extractPhotoBitmap; it stays null until a photo.jpg entry decodes, and
     * recycleBitmap resets it.
     */
    private var bitmap: Bitmap? = null
    private var photoUri: Uri? = null

    init {
        exifReader = PhotoLandscapeHelper(context)
    }

    private fun extractPhotoBitmap(): Boolean {
        val isContent = checkNotNull(photoUri).scheme == "content"
        if (isContent) {
            var zipInputStream: ZipInputStream? = null
            return try {
                val stream = InputStreamHelper.openInputStream3(context, photoUri!!) ?: return false
                zipInputStream = ZipInputStream(stream)
                while (true) {
                    val entry = zipInputStream.nextEntry ?: break
                    if (entry.name == "photo.jpg") {
                        val zipContentStreamSource = ZipContentStreamSource(context, photoUri!!, "photo.jpg")
                        // The hex form of the URI's hash code names the temp file; for example,
                        // hash 48879 gives the prefix beef.
                        val key = "${Integer.toHexString(photoUri.hashCode())}"
                        val tempFile = createTempPhotoFile(zipContentStreamSource, key)
                        try {
                            val streamSource = FileStreamSource(tempFile)
                            bitmap = decodeScaledBitmap(streamSource, targetWidth, targetHeight)
                        } finally {
                            tempFile.delete()
                        }
                    }
                    // Scanning stops at the first entry that yields a bitmap; a photo.jpg that
                    // decodes to null lets the loop keep looking.
                    if (bitmap != null) {
                        break
                    }
                }
                true
            } catch (e: IOException) {
                e.printStackTrace()
                recycleBitmap()
                false
            } finally {
                StreamUtils.closeQuietly(zipInputStream)
            }
        }

        var zipFile: ZipFile? = null
        return try {
            zipFile = ZipFile(photoUri.toString().replace("file://", ""))
            val entries = zipFile.entries()
            var entry: ZipEntry
            while (entries.hasMoreElements()) {
                entry = entries.nextElement() as ZipEntry
                if (entry.name == "photo.jpg") {
                    bitmap = decodeZipEntry(zipFile, entry, targetWidth, targetHeight)
                }
                if (bitmap != null) {
                    break
                }
            }
            true
        } catch (e: IOException) {
            e.printStackTrace()
            recycleBitmap()
            false
        } finally {
            StreamUtils.closeQuietly(zipFile)
        }
    }

    private fun recycleBitmap() {
        val bitmap = bitmap
        if (bitmap != null) {
            bitmap.recycle()
            this.bitmap = null
        }
    }

    @Throws(IOException::class)
    private fun createTempPhotoFile(zipContentStreamSource: ZipContentStreamSource, s: String): File {
        // Copies the entry into a new file in the cache dir; deleteOnExit backs up the caller's
        // own delete.
        val tempFile = File.createTempFile(s, "_photo.tmp", context.cacheDir)
        if (tempFile.exists() && !tempFile.delete()) {
            throw IOException("Failed to delete temp file " + tempFile.absolutePath)
        }
        val fileOutputStream = FileOutputStream(tempFile)
        var stream: InputStream? = null
        try {
            stream = zipContentStreamSource.openStream()
                    ?: throw IllegalStateException("Required value was null.")
            FileSaver.copy(stream, fileOutputStream)
            fileOutputStream.close()
            stream.close()
        } finally {
            StreamUtils.closeQuietly(stream)
            StreamUtils.closeQuietly(fileOutputStream)
        }
        tempFile.deleteOnExit()
        return tempFile
    }

    /**
     * Builds a thumbnail from the landscape archive at uri. A file already present at
     * thumbnailPath is returned as is, so an existing thumbnail is never regenerated here. Null
     * means no photo.jpg bitmap could be decoded. A failed write is only logged, and the path is
     * still returned.
     */
    fun createLandscapeThumbnail(uri: Uri, landscapeInfo: LandscapeInfo, targetWidth: Int, targetHeight: Int, thumbnailPath: String): File? {
        this.targetWidth = targetWidth
        this.targetHeight = targetHeight
        this.photoUri = uri
        val thumbFile = File(thumbnailPath)
        checkNotNull(thumbFile.parentFile).mkdirs()
        if (thumbFile.exists()) {
            return thumbFile
        }
        extractPhotoBitmap()
        var thumb = bitmap ?: return null
        val view = landscapeInfo.manifest.defaultView

        // The rotation comes from the default view manifest; for example, 90 gives a bitmap with
        // width and height swapped. The unrotated source is recycled right away.
        if (view.manifest.rotation != 0f) {
            val matrix = Matrix()
            matrix.setRotate(view.manifest.rotation)
            val rotated = Bitmap.createBitmap(thumb, 0, 0, thumb.width, thumb.height, matrix, false)
            thumb.recycle()
            thumb = rotated
        }

        try {
            val out = FileOutputStream(thumbFile)
            thumb.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.flush()
            out.close()
        } catch (e: IOException) {
            AppLog.logSevereTagged("LandscapeThumbnailHelper", "doInBackground: saving thumbnail error: $e")
            e.printStackTrace()
        }
        recycleBitmap()
        return thumbFile
    }

    /**
     * Follows the same flow as createLandscapeThumbnail, but decodes a plain photo URI directly
     * through UriStreamSource and does not touch photoUri or the bitmap field.
     */
    fun createPhotoThumbnail(photoUri: Uri, landscapeInfo: LandscapeInfo, targetWidth: Int, targetHeight: Int, thumbnailPath: String): File? {
        this.targetWidth = targetWidth
        this.targetHeight = targetHeight
        val thumbFile = File(thumbnailPath)
        checkNotNull(thumbFile.parentFile).mkdirs()
        if (thumbFile.exists()) {
            return thumbFile
        }

        var photo = decodeScaledBitmap(UriStreamSource(context, photoUri), targetWidth, targetHeight) ?: return null

        val view = landscapeInfo.manifest.defaultView
        if (view.manifest.rotation != 0f) {
            val matrix = Matrix()
            matrix.setRotate(view.manifest.rotation)
            val rotated = Bitmap.createBitmap(photo, 0, 0, photo.width, photo.height, matrix, false)
            photo.recycle()
            photo = rotated
        }

        try {
            AppLog.logTagged("AuthorLandscape", "creating thumbnail " + thumbFile.absolutePath + " ...")
            val out = FileOutputStream(thumbFile)
            photo.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.flush()
            out.close()
        } catch (e: IOException) {
            AppLog.logSevereTagged("LandscapeThumbnailHelper", "doInBackground: saving thumbnail error: $e")
            e.printStackTrace()
        }
        recycleBitmap()

        return thumbFile
    }

    /**
     * Opens the source three times: for bounds only, for the sampled decode, and for the EXIF
     * orientation. Throws IllegalStateException when the first open yields null, and IOException
     * on OutOfMemoryError or an EXIF read error. Returns null when the sampled decode fails.
     */
    fun decodeScaledBitmap(streamProvider: StreamSource, targetWidth: Int, targetHeight: Int): Bitmap? {
        var stream: InputStream? = streamProvider.openStream() ?: throw IllegalStateException("Required value was null.")
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        if (!stream!!.markSupported()) {
            stream = BufferedInputStream(stream)
        }
        stream!!.mark(1048576)
        BitmapFactory.decodeStream(stream, null, options)
        StreamUtils.closeQuietly(stream)

        val r = ScreenUtils.getRealScreenSize(RsSystemContext.getInstance().appContext)
        val screenWidth = r[0]
        val screenHeight = r[1]

        val photoWidth = options.outWidth
        val photoHeight = options.outHeight
        val options2 = BitmapFactory.Options()
        // The sample size is floor(longer photo side / shorter screen side), raised to a power of
        // two. For example, a 4000x3000 photo on a 1080x2340 screen gives 4000/1080 = 3.7, floor
        // 3, next power 4, so the decode is 1000x750. A photo smaller than the screen gives floor
        // 0 and sample size 1.
        options2.inSampleSize = nextPowerOfTwo(Math.round(Math.floor((max(photoWidth, photoHeight).toFloat() / min(screenWidth, screenHeight).toFloat()).toDouble())).toInt())
        stream = streamProvider.openStream()
        var bitmap: Bitmap? = null
        try {
            bitmap = BitmapFactory.decodeStream(stream, null, options2)
            StreamUtils.closeQuietly(stream)
        } catch (e: OutOfMemoryError) {
            bitmap?.recycle()
            throw IOException("Unable decode image")
        }
        if (bitmap == null) return null
        stream = streamProvider.openStream()
        val orientation: Int
        try {
            orientation = ExifHelper.readOrientation(stream)
        } catch (e: RuntimeException) {
            CrashReporter.logException(e)
            throw IOException("Error getting exif attributes", e)
        } finally {
            StreamUtils.closeQuietly(stream)
        }

        var reqWidth = targetWidth
        var reqHeight = targetHeight

        // An orientation of 90 or 270 swaps the requested size, because the centre crop happens
        // before rotateBitmap2 is applied; for example, a target of 300x200 is cropped as 200x300.
        if (orientation / 90 % 2 != 0) {
            reqWidth = targetHeight
            reqHeight = targetWidth
        }
        // extractThumbnail scales and centre-crops to exactly reqWidth x reqHeight, after which
        // the sampled bitmap is recycled.
        val thumb = ThumbnailUtils.extractThumbnail(bitmap, reqWidth, reqHeight)
        bitmap.recycle()
        androidAssert(!thumb.isRecycled, "thumb is recycled!")
        // If androidAssert does not stop execution, a recycled thumb is reported and null is
        // returned instead.
        if (thumb.isRecycled) {
            CrashReporter.logMessage("thumb is recycled!")
            return null
        }
        StreamUtils.closeQuietly(stream)
        return BitmapUtil.rotateBitmap2(thumb, orientation)
    }

    companion object {

        /**
         * Returns the smallest power of two not below x, computed as 2^ceil(log2 x); zero and
         * negatives give 1, 1 gives 1, 3 gives 4 and 5 gives 8.
         */
        fun nextPowerOfTwo(x: Int): Int {
            if (x <= 0) return 1
            return Math.pow(2.0, ceil(ln(x.toDouble()) / ln(2.0))).toInt()
        }

        @Throws(IOException::class)
        private fun resetOrReopenStream(stream: InputStream, file: ZipFile, entry: ZipEntry): InputStream {
            return try {
                stream.reset()
                stream
            } catch (e: IOException) {
                StreamUtils.closeQuietly(stream)
                file.getInputStream(entry)
            }
        }

        @Throws(IOException::class)
        fun decodeZipEntry(zipFile: ZipFile, zipEntry: ZipEntry, targetWidth: Int, targetHeight: Int): Bitmap? {
            var stream = zipFile.getInputStream(zipEntry)
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            if (!stream.markSupported()) {
                stream = BufferedInputStream(stream)
            }
            stream.mark(1048576)
            BitmapFactory.decodeStream(stream, null, options)
            val r = ScreenUtils.getRealScreenSize(RsSystemContext.getInstance().appContext)
            val screenWidth = r[0]
            val screenHeight = r[1]
            val photoWidth = options.outWidth
            val photoHeight = options.outHeight
            val options2 = BitmapFactory.Options()
            options2.inSampleSize = nextPowerOfTwo(Math.round(Math.floor((max(photoWidth, photoHeight).toFloat() / min(screenWidth, screenHeight).toFloat()).toDouble())).toInt())
            stream = resetOrReopenStream(stream, zipFile, zipEntry)
            var bitmap: Bitmap? = null
            try {
                bitmap = BitmapFactory.decodeStream(stream, null, options2)
            } catch (e: OutOfMemoryError) {
                throw IOException("Unable decode image")
            }
            if (bitmap == null) return null
            stream = resetOrReopenStream(stream, zipFile, zipEntry)
            val orientation = ExifHelper.readOrientation(stream)
            var reqWidth = targetWidth
            var reqHeight = targetHeight
            if (orientation / 90 % 2 != 0) {
                reqWidth = targetHeight
                reqHeight = targetWidth
            }
            val thumb = ThumbnailUtils.extractThumbnail(bitmap, reqWidth, reqHeight)
            bitmap.recycle()
            androidAssert(!thumb.isRecycled, "thumb is recycled!")
            if (thumb.isRecycled) {
                CrashReporter.logMessage("thumb is recycled!")
                return null
            }
            stream = resetOrReopenStream(stream, zipFile, zipEntry)
            StreamUtils.closeQuietly(stream)
            return BitmapUtil.rotateBitmap2(thumb, orientation)
        }
    }
}
