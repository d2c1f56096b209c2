/*
 * Turns Android Bitmaps into RsBitmap textures. Pixels are read as packed ints, unpacked into a
 * byte array, and then passed to a native in-place conversion whose flags argument comes from the
 * caller. createRgbaTexture times that conversion and reports runs slower than half a second.
 */
package rs.lib.android.bitmap

import android.graphics.Bitmap
import rs.core.analyticsAssert
import rs.core.logDebug

object TextureUtil {
    private var formatCodeOne = 1
    private var formatCodeTwo = 2

    @JvmStatic
    fun createRgbaTexture(bitmap: Bitmap, name: String, flags: Int): RsBitmap {
        val bytes = extractArgbBytes(bitmap)
        val t = System.currentTimeMillis()
        convert_argb_to_rgba(bytes, flags)
        // Elapsed seconds; for 1.7 s it logs and reports floor(1.7) as "1.0".
        val dt = (System.currentTimeMillis() - t) / 1000f
        if (dt > 0.5) {
            logDebug("convertARGB_8888toRGBA_8888(), width=" + bitmap.width + ", height=" + bitmap.height + ", " + dt + "s")
            analyticsAssert("argb-rgba pause", "" + Math.floor(dt.toDouble()))
        }
        return RsBitmap(bytes, bitmap.width, bitmap.height, RsBitmap.PixelFormat.RGBA)
    }

    /**
     * Writes four bytes per pixel in R, G, B, A order, e.g. the int 0x80FF2010 becomes FF, 20, 10,
     * 80.
     */
    fun extractArgbBytes(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        val dim = width * height
        val pix = IntArray(dim)
        // The stride equals the width, so pix holds rows back to back with no padding.
        bitmap.getPixels(pix, 0, width, 0, 0, width, height)
        val result = ByteArray(dim * 4)
        for (i in 0 until dim) {
            val index = i * 4
            val color = pix[i]
            result[index + 0] = ((color shl 8).ushr(24).toByte())
            result[index + 1] = ((color shl 16).ushr(24).toByte())
            result[index + 2] = ((color shl 24).ushr(24).toByte())
            result[index + 3] = (color.ushr(24).toByte())
        }
        return result
    }

    // Android-specific native color conversion
    external fun convert_argb_to_rgba(data: ByteArray?, flags: Int)
}
