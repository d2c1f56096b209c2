/*
 * Decodes an encoded image byte array into an MpBitmap by loading it into a new RsBitmap, passing
 * the sample size along.
 */
package rs.lib.mp.pixi

import rs.core.RsError
import rs.lib.android.bitmap.RsBitmap
import rs.lib.mp.bitmap.MpBitmap

object BitmapDecoder {
    @Throws(RsError::class)
    fun decode(fileData: ByteArray, sampleSize: Int = 1): MpBitmap {
        val bitmap = RsBitmap()
        bitmap.load(fileData, sampleSize)
        return bitmap
    }
}
