package yo.skyeraser.core

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rs.lib.DeviceProfile

/**
 * The editor's sky selection: a tap on the sky selects it (yellow), a red stroke over sky and
 * ground then erases only the selected sky once the colour kill is committed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawingViewTest {
    private fun touch(view: DrawingView, action: Int, x: Float, y: Float) {
        val e = MotionEvent.obtain(0, 0, action, x, y, 0)
        view.dispatchTouchEvent(e)
        e.recycle()
    }

    @Test
    fun redStrokeErasesOnlyTheSelectedSky() {
        // attached to a window: the selection runs posted on the view
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        DeviceProfile.init(activity) // the app's start does it; the magnifying glass takes its size
        val view = DrawingView(activity, null)
        view.setContext(activity)
        activity.setContentView(view, ViewGroup.LayoutParams(200, 100))
        shadowOf(Looper.getMainLooper()).idle()
        // 40x20 photo: rows 0-9 sky (blue), rows 10-19 ground (green); shown 5x in a 200x100 view
        view.layout(0, 0, 200, 100)
        val photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        for (y in 0 until 20) for (x in 0 until 40) photo.setPixel(x, y, if (y < 10) Color.BLUE else Color.GREEN)
        view.setPhoto(photo, null)

        view.startColorKillPixel()
        touch(view, MotionEvent.ACTION_DOWN, 100f, 25f)
        touch(view, MotionEvent.ACTION_UP, 100f, 25f)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(view.hasColorKillMask())

        // a red stroke along the horizon (photo row 10), 10 photo pixels wide: rows 5-14
        view.startRedPainting()
        touch(view, MotionEvent.ACTION_DOWN, 5f, 50f)
        for (x in 20..195 step 15) touch(view, MotionEvent.ACTION_MOVE, x.toFloat(), 50f)
        touch(view, MotionEvent.ACTION_UP, 195f, 50f)
        view.commitColorKill()

        val mask = view.resultMask
        for (x in 10..30) {
            assertNotEquals("sky under the stroke erased at ($x,7)", 0, Color.alpha(mask.getPixel(x, 7)))
            assertEquals("sky outside the stroke kept at ($x,2)", 0, Color.alpha(mask.getPixel(x, 2)))
            assertEquals("ground under the stroke kept at ($x,12)", 0, Color.alpha(mask.getPixel(x, 12)))
        }
        assertEquals(DrawingView.State.SIMPLE_EDIT, view.state)
    }

    @Test
    fun resetChangesDropsTheCommittedErase() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        DeviceProfile.init(activity)
        val view = DrawingView(activity, null)
        view.setContext(activity)
        activity.setContentView(view, ViewGroup.LayoutParams(200, 100))
        shadowOf(Looper.getMainLooper()).idle()
        view.layout(0, 0, 200, 100)
        val photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        for (y in 0 until 20) for (x in 0 until 40) photo.setPixel(x, y, if (y < 10) Color.BLUE else Color.GREEN)
        view.setPhoto(photo, null)
        fun selectSky() {
            view.startColorKillPixel()
            touch(view, MotionEvent.ACTION_DOWN, 100f, 25f)
            touch(view, MotionEvent.ACTION_UP, 100f, 25f)
            shadowOf(Looper.getMainLooper()).idle()
        }
        selectSky()
        view.startRedPainting()
        touch(view, MotionEvent.ACTION_DOWN, 5f, 50f)
        for (x in 20..195 step 15) touch(view, MotionEvent.ACTION_MOVE, x.toFloat(), 50f)
        touch(view, MotionEvent.ACTION_UP, 195f, 50f)
        view.commitColorKill()
        assertNotEquals(0, Color.alpha(view.resultMask.getPixel(20, 7)))

        // the photo had no mask: the reset clears it, and a later commit brings no erase back
        view.resetChanges()
        selectSky()
        view.commitColorKill()
        assertEquals("erase dropped at (20,7)", 0, Color.alpha(view.resultMask.getPixel(20, 7)))
    }
}
