package rs.lib.android.bitmap

import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in, under Robolectric, for one trait of Android's direct buffers that the screen read
 * (readScreenBitmap) leans on: on Android a direct ByteBuffer has a backing array, on the JVM it has
 * none (array() throws). The rows are swapped here as flipVertically swaps them, through the buffer's
 * own absolute reads and writes. A test that exports a screenshot names it in @Config(shadows = ...).
 */
@Implements(BitmapUtil::class)
class ShadowBitmapUtil {
    @Implementation
    protected fun flipVertically(buffer: ByteBuffer, w: Int, h: Int) {
        val rowSize = w * 4
        val top = ByteArray(rowSize)
        val bottom = ByteArray(rowSize)
        for (i in 0 until h / 2) {
            buffer.get(i * rowSize, top).get((h - 1 - i) * rowSize, bottom)
            buffer.put(i * rowSize, bottom).put((h - 1 - i) * rowSize, top)
        }
        buffer.rewind()
    }
}
