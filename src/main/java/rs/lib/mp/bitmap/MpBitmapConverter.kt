package rs.lib.mp.bitmap

import android.graphics.Bitmap

/** Turns decoded pixels back into an Android bitmap. */
object MpBitmapConverter {
    /** An ARGB_8888 bitmap of the RGBA (4 channels) or gray (1 channel) pixels; null without pixels. */
    fun toAndroidBitmap(bitmap: MpBitmap): Bitmap? {
        val data = bitmap.data ?: return null
        val n = bitmap.width * bitmap.height
        val channels = bitmap.channels
        val pixels = IntArray(n) { i ->
            val p = i * channels
            val r = data[p].toInt() and 0xff
            if (channels == 1) {
                0xff shl 24 or (r shl 16) or (r shl 8) or r
            } else {
                val g = data[p + 1].toInt() and 0xff
                val b = data[p + 2].toInt() and 0xff
                val a = data[p + 3].toInt() and 0xff
                a shl 24 or (r shl 16) or (g shl 8) or b
            }
        }
        return Bitmap.createBitmap(pixels, bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    }
}
