package yo.lib.mp.gl.landscape.photo

import android.graphics.BitmapFactory

/**
 * Picks the power-of-two sample size that photo files are decoded at.
 */
object SampleSizeCalculator {
    /**
     * The longest side a decoded photo may have.
     */
    private const val MAX_SIDE = 4096

    /**
     * The least sample size that brings the image's longest side to MAX_SIDE or below.
     */
    fun calculate(bytes: ByteArray): Int {
        val options = readBounds(bytes)
        val side = maxOf(options.outWidth, options.outHeight)
        var sampleSize = 1
        while (side / sampleSize > MAX_SIDE) sampleSize *= 2
        return sampleSize
    }

    /**
     * The greatest sample size at which the image is still no smaller than width x height, so it
     * can then be scaled down to that size.
     */
    fun calculateForBitmap(bytes: ByteArray, width: Int, height: Int): Int {
        val options = readBounds(bytes)
        var sampleSize = 1
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) sampleSize *= 2
        return sampleSize
    }

    private fun readBounds(bytes: ByteArray): BitmapFactory.Options {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        return options
    }
}
