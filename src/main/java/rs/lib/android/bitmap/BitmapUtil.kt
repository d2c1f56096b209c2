/*
 * Bitmap helpers: one reads a region of the current GL framebuffer into an ARGB_8888 Bitmap, the
 * other rotates a bitmap by rebuilding it through a rotation Matrix. readScreenBitmap calls
 * glReadPixels, so it needs a thread with a current GL context. GL returns rows bottom-up, so the
 * rows are flipped in the buffer before the pixel copy.
 */
package rs.lib.android.bitmap

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import rs.core.Platform
import rs.core.logDebug
import rs.core.service.CrashReporter

object BitmapUtil {
    @JvmStatic
    fun readScreenBitmap(x: Int, y: Int, w: Int, h: Int): Bitmap {
        // Four bytes per RGBA pixel, for example a 100x50 region takes 20,000 bytes.
        val bitmapBuffer = ByteBuffer.allocateDirect(w * h * 4)
        bitmapBuffer.order(ByteOrder.LITTLE_ENDIAN)
        GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bitmapBuffer)
        flipVertically(bitmapBuffer, w, h)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // ARGB_8888 keeps its pixels as R, G, B, A bytes in memory, so the GL_RGBA bytes copy over
        // unchanged.
        bmp.copyPixelsFromBuffer(bitmapBuffer)
        bitmapBuffer.clear()
        return bmp
    }

    @JvmStatic
    fun rotateBitmap2(bitmap: Bitmap, degrees: Int): Bitmap? {
        // With 0 degrees the input comes back untouched; otherwise the input may be recycled, so
        // callers must use only the returned bitmap.
        if (degrees != 0) {
            val matrix = Matrix()
            matrix.setRotate(degrees.toFloat())
            val newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            logDebug("rotateBitmap(), before recycle(), availableMb=" + Platform.getAvailableMemoryMb() + ", width=" + bitmap.width + ", height=" + bitmap.height)
            // createBitmap can return the same instance, and recycling it then would destroy the
            // result.
            if (newBitmap != bitmap) {
                bitmap.recycle()
            }
            logDebug("rotateBitmap(), after recycle(), availableMb=" + Platform.getAvailableMemoryMb())
            if (newBitmap.isRecycled) {
                CrashReporter.recordException(IllegalStateException("rotateBitmap: result is recycled!"))
                return null
            }
            return newBitmap
        }
        return bitmap
    }

    /**
     * Swaps rows from both ends in h/2 passes of w*4 bytes each; for w=2, h=4 (limit 32) the first
     * pass reads row 0, copies bytes 24..31 to 0..7 and writes row 0 at 24, the second swaps 8..15
     * with 16..23, and an odd middle row stays put.
     */
    private fun flipVertically(bitmapBuffer: ByteBuffer, w: Int, h: Int) {
        val cellSize = 4
        val tempArray = ByteArray(w * cellSize)
        run {
            var i = 0
            while (i < h / 2) {
                // get a line
                bitmapBuffer.get(tempArray)

                System.arraycopy(bitmapBuffer.array(),
                        bitmapBuffer.limit() - bitmapBuffer.position(),
                        bitmapBuffer.array(),
                        bitmapBuffer.position() - cellSize * w, cellSize * w)

                // set a line
                System.arraycopy(tempArray, 0, bitmapBuffer.array(),
                        bitmapBuffer.limit() - bitmapBuffer.position(),
                        cellSize * w)
                i++
            }
        }
        // Resets the position to 0, which the following copyPixelsFromBuffer reads from.
        bitmapBuffer.rewind()
    }
}
