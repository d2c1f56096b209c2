/*
 * An MpBitmap built from raw pixel bytes, with 1 channel for GRAYSCALE and 4 for RGBA. load()
 * decodes HEIF data with Android's BitmapFactory and converts the pixels to RGBA bytes, and it
 * passes every other format to MpBitmap's own load. An OutOfMemoryError in either path becomes an
 * RsError with id "outOfMemory".
 */
package rs.lib.android.bitmap

import android.graphics.BitmapFactory
import rs.core.RsError
import rs.core.severe
import rs.lib.mp.bitmap.MpBitmap

class RsBitmap(bytes: ByteArray?, width: Int, height: Int, pixelFormat: PixelFormat) : MpBitmap() {
    enum class PixelFormat {
        GRAYSCALE, RGBA
    }

    init {
        this.data = bytes
        this.width = width
        this.height = height
        this.channels = if (pixelFormat == PixelFormat.GRAYSCALE) 1 else 4
    }

    /**
     * An empty RGBA bitmap with no data and zero size.
     */
    constructor() : this(null, 0, 0, PixelFormat.RGBA)

    @Throws(RsError::class)
    override fun load(fileData: ByteArray, flags: Int) {
        try {
            // HEIF data is decoded by BitmapFactory instead of super.load(). A null decode or
            // IllegalArgumentException throws RsError without setting data.
            if (MpBitmap.Format.isHief(fileData)) {
                try {
                    val bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.size)
                    if (bitmap != null) {
                        // Pixels are unpacked to bytes, then converted in place by the native
                        // routine before width and height are set.
                        this.data = TextureUtil.extractArgbBytes(bitmap)
                        TextureUtil.convert_argb_to_rgba(this.data, 0xffffff)
                        this.width = bitmap.width
                        this.height = bitmap.height
                        this.bytesPerPixel = 4
                        this.channels = 4
                        // Recycled once copied, since data now holds its own byte array.
                        bitmap.recycle()
                        return
                    }
                } catch (e: IllegalArgumentException) {
                    severe("BitmapFactory.decodeByteArray() failed on HIEF file data")
                }
                throw RsError("error", "Failed to decode HIEF file data in RsBitmap.load()")
            }
            super.load(fileData, flags)
        } catch (e: OutOfMemoryError) {
            throw RsError("outOfMemory", "Out of memory in RsBitmap.load()")
        }
    }
}
