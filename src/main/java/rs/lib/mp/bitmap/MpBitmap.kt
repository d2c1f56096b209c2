package rs.lib.mp.bitmap

import android.graphics.BitmapFactory
import rs.core.RsError
import rs.lib.android.bitmap.TextureUtil

/**
 * Pixels in memory: [channels] bytes a pixel, row after row (RGBA for 4 channels, gray for 1).
 */
open class MpBitmap() {

    /** Decodes an image file (PNG, JPEG, ...). */
    constructor(fileData: ByteArray) : this() {
        load(fileData, 1)
    }

    var data: ByteArray? = null
    var width = 0
    var height = 0
    var channels = 4
    var bytesPerPixel = 4

    val componentCount: Int get() = channels

    var isReleased = false
        private set

    /** Decodes [fileData] into RGBA pixels, every [flags]-th pixel in each direction (1 for all). */
    @Throws(RsError::class)
    open fun load(fileData: ByteArray, flags: Int) {
        val options = BitmapFactory.Options()
        options.inSampleSize = maxOf(1, flags)
        val bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.size, options)
            ?: throw RsError("error", "Bitmap decode failed")
        data = TextureUtil.extractArgbBytes(bitmap)
        width = bitmap.width
        height = bitmap.height
        channels = 4
        bytesPerPixel = 4
        bitmap.recycle()
    }

    /** Scales the pixels to [newWidth] x [newHeight] by nearest neighbour; [filter] is the filter asked for. */
    fun resize(newWidth: Int, newHeight: Int, filter: Int) {
        val src = data ?: return
        val out = ByteArray(newWidth * newHeight * channels)
        for (y in 0 until newHeight) {
            val sy = y * height / newHeight
            for (x in 0 until newWidth) {
                val sx = x * width / newWidth
                System.arraycopy(src, (sy * width + sx) * channels, out, (y * newWidth + x) * channels, channels)
            }
        }
        data = out
        width = newWidth
        height = newHeight
    }

    /** A copy with its own pixels. */
    fun copy(): MpBitmap = MpBitmap().also {
        it.data = data?.copyOf()
        it.width = width
        it.height = height
        it.channels = channels
        it.bytesPerPixel = bytesPerPixel
    }

    /** A one-channel bitmap of channel [index] of each pixel. */
    fun extractChannel(index: Int): MpBitmap {
        val src = checkNotNull(data)
        val out = ByteArray(width * height) { src[it * channels + index] }
        return MpBitmap().also {
            it.data = out
            it.width = width
            it.height = height
            it.channels = 1
            it.bytesPerPixel = 1
        }
    }

    /** Scales down, keeping the aspect ratio, until neither side is longer than [maxSize]. */
    fun limitSize(maxSize: Int) {
        val longest = maxOf(width, height)
        if (longest <= maxSize) return
        resize(maxOf(1, width * maxSize / longest), maxOf(1, height * maxSize / longest), 0)
    }

    fun release() {
        data = null
        isReleased = true
    }

    object Format {
        /** A HEIF/HEIC file: an ISO media box "ftyp" with a heic, heix, mif1 or msf1 brand. */
        @JvmStatic
        fun isHief(bytes: ByteArray): Boolean {
            if (bytes.size < 12 || String(bytes, 4, 4, Charsets.US_ASCII) != "ftyp") return false
            return String(bytes, 8, 4, Charsets.US_ASCII) in setOf("heic", "heix", "mif1", "msf1")
        }
    }
}
