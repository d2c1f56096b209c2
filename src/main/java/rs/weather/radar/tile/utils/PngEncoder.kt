/*
 * Encodes a bitmap to PNG bytes through an in-memory stream; check makes a failed compress throw
 * IllegalStateException rather than return the stream's contents.
 */
package rs.weather.radar.tile.utils

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object PngEncoder {
    fun toPng(bitmap: Bitmap): ByteArray {
        return encodePng(bitmap)
    }

    private fun encodePng(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
        val encodedPng = stream.toByteArray()
        return encodedPng
    }
}
