package yo.skyeraser.colorkill

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The sky eraser's cut: the sky mask (kept at a lower resolution than the photo) erases the sky
 * of the photo, which is turned by the landscape's rotation; the ground stays.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SkyEraseTest {
    @Test
    fun maskErasesSkyOfRotatedPhoto() {
        // 16x8 photo: rows 0-3 sky (blue), rows 4-7 ground (green)
        val photo = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888)
        for (y in 0 until 8) for (x in 0 until 16) photo.setPixel(x, y, if (y < 4) Color.BLUE else Color.GREEN)
        // half-size mask: its top half (the sky) opaque
        val mask = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888)
        for (y in 0 until 2) for (x in 0 until 8) mask.setPixel(x, y, Color.BLACK)

        val result = ColorKillUtils.rotateWithMask(90, photo, mask)

        // turned 90 degrees clockwise: the photo's top (sky) is the right half of an 8x16 result;
        // the scaled mask's edge is soft, so the columns beside the horizon are left out
        assertEquals(8, result.width)
        assertEquals(16, result.height)
        for (y in 1 until 15) {
            for (x in 0..2) assertEquals("ground at ($x,$y)", Color.GREEN, result.getPixel(x, y))
            for (x in 5..6) assertEquals("sky erased at ($x,$y)", 0, Color.alpha(result.getPixel(x, y)))
        }
    }
}
