package rs.lib.mp.bitmap

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** The photo loader's bitmap steps: capping a decoded photo, taking a gray channel, copying. */
class MpBitmapTest {

    private fun rgba(width: Int, height: Int) = MpBitmap().also { b ->
        b.width = width
        b.height = height
        b.data = ByteArray(width * height * 4) { (it / 4 * 10 + it % 4).toByte() }
    }

    @Test
    fun aLargePhotoIsCappedKeepingItsAspectAndASmallOneIsLeft() {
        val wide = rgba(40, 10)
        wide.limitSize(20)
        assertEquals(20, wide.width)
        assertEquals(5, wide.height)
        assertEquals(20 * 5 * 4, wide.data!!.size)
        val small = rgba(8, 4)
        small.limitSize(20)
        assertEquals(8, small.width)
    }

    @Test
    fun aChannelBecomesAOneChannelBitmapAndACopyOwnsItsPixels() {
        val b = rgba(2, 1)
        val green = b.extractChannel(1)
        assertEquals(1, green.channels)
        assertArrayEquals(byteArrayOf(1, 11), green.data)
        val c = b.copy()
        c.data!![0] = 99
        assertEquals(0.toByte(), b.data!![0])
    }
}
