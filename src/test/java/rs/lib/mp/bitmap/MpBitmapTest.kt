/*
 * Runs MpBitmap's resizing, channel, copy, masking, blur and outline steps on tiny hand-filled
 * pixel buffers. Pixel data is one flat byte array of width * height * channels, and the tests
 * read it back as unsigned with "and 255". Mask data takes two steps: prepareForMasking turns a
 * mask laid out like the sky eraser's output into one that applyMask can use on the photo's alpha.
 */
package rs.lib.mp.bitmap

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** The photo loader's bitmap steps: capping a decoded photo, taking a gray channel, copying, masking. */
class MpBitmapTest {

    /**
     * Byte i holds (i / 4) * 10 + i % 4, so pixel p reads 10p, 10p+1, 10p+2, 10p+3; pixel 1's
     * green, for example, is 11.
     */
    private fun rgba(width: Int, height: Int) = MpBitmap().also { b ->
        b.width = width
        b.height = height
        b.data = ByteArray(width * height * 4) { (it / 4 * 10 + it % 4).toByte() }
    }

    @Test
    fun aLargePhotoIsCappedKeepingItsAspectAndASmallOneIsLeft() {
        val wide = rgba(40, 10)
        // 40x10 capped at 20: the longer side becomes 20 and the height 10 * 20 / 40 = 5, with the
        // data reallocated to match.
        wide.limitSize(20)
        assertEquals(20, wide.width)
        assertEquals(5, wide.height)
        assertEquals(20 * 5 * 4, wide.data!!.size)
        val small = rgba(8, 4)
        small.limitSize(20)
        assertEquals(8, small.width)
    }

    @Test
    fun aFilteredResizeBlendsNeighboursAndAnUnfilteredOneRepeatsThem() {
        val gray = MpBitmap().also {
            it.width = 2
            it.height = 1
            it.channels = 1
            it.data = byteArrayOf(0, 100)
        }
        // The copy is resized, not the original, so the unfiltered and filtered results both start
        // from the same two pixels.
        val near = gray.copy().also { it.resize(4, 1, 0) }
        assertArrayEquals(byteArrayOf(0, 0, 100, 100), near.data)
        // Filter 1 blends neighbours, so between 0 and 100 the new pixels read 25 and 75, where
        // filter 0 simply repeated each one.
        gray.resize(4, 1, 1)
        assertArrayEquals(byteArrayOf(0, 25, 75, 100), gray.data)
    }

    @Test
    fun aChannelBecomesAOneChannelBitmapAndACopyOwnsItsPixels() {
        val b = rgba(2, 1)
        // Channel 1 of pixels 0 and 1 is bytes 1 and 11 of the buffer.
        val green = b.extractChannel(1)
        assertEquals(1, green.channels)
        assertArrayEquals(byteArrayOf(1, 11), green.data)
        val c = b.copy()
        // The source's first byte stays 0, so the copy has its own pixel array.
        c.data!![0] = 99
        assertEquals(0.toByte(), b.data!![0])
    }
    @Test
    fun theSkyMarkedInTheMaskBecomesTransparentInThePhotoAndTheGroundStays() {
        val photo = rgba(3, 1)
        // Every pixel's alpha byte is set to -1, that is 255, fully opaque.
        for (i in 0 until 3) photo.data!![i * 4 + 3] = -1
        // As the sky eraser writes mask.png: sky opaque red, ground transparent, one edge pixel half.
        val mask = MpBitmap().also {
            it.width = 3
            it.height = 1
            it.data = byteArrayOf(-1, 0, 0, -1, 0, 0, 0, 0, -128, 0, 0, -128)
        }
        mask.prepareForMasking()
        // Alpha comes out as 255 minus the mask's red: 255 - 255 = 0 for sky, 255 - 0 = 255 for
        // ground, 255 - 128 = 127 for the half pixel.
        photo.applyMask(mask, 3, 3)
        assertEquals(0, photo.data!![3].toInt() and 255)
        assertEquals(255, photo.data!![7].toInt() and 255)
        assertEquals(127, photo.data!![11].toInt() and 255)
        // Byte 4 is pixel 1's red, 10; masking changes only alpha.
        assertEquals(10.toByte(), photo.data!![4])
    }

    @Test
    fun aBlurredMaskSoftensItsEdgeKeepingItsSizeAndAnOutlineSpreadsOutsideTheShape() {
        val mask = MpBitmap().also {
            it.width = 16
            it.height = 2
            it.channels = 1
            // In each row, columns 0 to 7 are 255 and columns 8 to 15 are 0, a hard edge between
            // columns 7 and 8.
            it.data = ByteArray(32) { i -> if (i % 16 < 8) -1 else 0 }
        }
        mask.blur(3, 0.5f, 3)
        assertEquals(16, mask.width)
        val row = (0 until 16).map { mask.data!![it].toInt() and 255 }
        assertEquals(255, row[0])
        assertEquals(0, row[15])
        // The row equals itself sorted descending, so after the blur the values never rise from
        // left to right.
        assertEquals(row, row.sortedDescending())
        assert(row[7] in 1..254 && row[8] in 1..254)

        val shape = rgba(5, 1)
        // Only the middle pixel of the five is opaque.
        for (i in 0 until 5) shape.data!![i * 4 + 3] = if (i == 2) -1 else 0
        val outline = shape.createEmptyCopy()
        outline.setBlurRadius(1f)
        outline.draw(shape, 1)
        val alpha = (0 until 5).map { outline.data!![it * 4 + 3].toInt() and 255 }
        assertEquals(255, alpha[2])
        assert(alpha[1] in 1..254 && alpha[3] in 1..254)
        assert(alpha[0] < alpha[1])
        // Byte 4 is pixel 1's red; the outline carries the shape's colour bytes over unchanged.
        assertEquals(shape.data!![4], outline.data!![4])
    }
}
