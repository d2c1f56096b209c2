/*
 * Drives PropertyAnimator by hand with advance(time), or through the GL thread controller's tick,
 * and checks the Box field it writes after each step. It also checks the finished flag that
 * advance returns and the listener calls made on cancel and end. Two Property adapters connect the
 * animator to Box: the animator reads the start value through get and writes each frame's value
 * through set. Each test gets a new controller from the field initializer, and tearDown disposes
 * it.
 */
package rs.lib.mp.animator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import android.opengl.GLSurfaceView
import org.junit.After
import org.robolectric.RuntimeEnvironment
import rs.lib.gl.GlThreadController

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AnimatorTest {

    // Animators tick on the calling thread's controller: the GL thread's, as in the app.
    private val gl = GlThreadController(GLSurfaceView(RuntimeEnvironment.getApplication()))

    @After
    fun tearDown() {
        gl.dispose()
    }

    private class Box {
        var x = 0f
        var time = 0L
    }

    /**
     * The animator reads the current x through get as its start value when none is given, which is
     * why the first test sees 20 before any frame.
     */
    private val xProperty = object : Property<Box, Float>("x") {
        override fun get(obj: Box) = obj.x
        override fun set(obj: Box, value: Float) {
            obj.x = value
        }
    }

    private val timeProperty = object : Property<Box, Long>("time") {
        override fun get(obj: Box) = obj.time
        override fun set(obj: Box, value: Long) {
            obj.time = value
        }
    }

    @Test
    fun floatAnimationRunsFromTheCurrentValueToTheTargetOverItsDuration() {
        val box = Box().apply { x = 20f }
        val a = PropertyAnimator.ofFloat(box, xProperty, 120f)
        a.duration = 200L
        // A null interpolator leaves the fraction linear, and the expected values below assume
        // that.
        a.setInterpolator(null)
        a.start()
        assertTrue(a.isRunning)
        assertEquals(20f, box.x, 1e-4f)
        // The first frame after start fixes the time base.
        assertFalse(a.advance(1000L))
        // 100 ms after the time base of 1000, the fraction is 100 / 200 = 0.5, so x = 20 + 0.5 *
        // (120 - 20) = 70.
        assertFalse(a.advance(1100L))
        assertEquals(70f, box.x, 1e-4f)
        // Past the end the value stops at the target.
        assertTrue(a.advance(1300L))
        assertEquals(120f, box.x, 1e-4f)
    }

    @Test
    fun easingShapesTheFractionAndLongValuesAreInterpolated() {
        val box = Box()
        val a = PropertyAnimator.ofLong(box, timeProperty, 0L, 1000L)
        a.duration = 100L
        // Halfway through 100 ms, the cubic ease gives 0.5³ = 0.125, so time = 0 + 0.125 * 1000 =
        // 125.
        a.setInterpolator(EaseInCubic())
        a.start()
        // The first advance fixes the time base at 0, so the next call measures 50 ms elapsed.
        a.advance(0L)
        a.advance(50L)
        assertEquals(125L, box.time)
    }

    @Test
    fun cancelTellsTheListenersOfCancelAndEnd() {
        val box = Box()
        val a = PropertyAnimator.ofFloat(box, xProperty, 1f)
        val calls = mutableListOf<String>()
        a.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) { calls.add("start") }
            override fun onAnimationCancel(animation: Animator) { calls.add("cancel") }
            override fun onAnimationEnd(animation: Animator) { calls.add("end") }
        })
        a.start()
        // One frame is advanced before cancel, so the animation has really begun, and the listener
        // records start before cancel and end.
        a.advance(0L)
        a.cancel()
        assertEquals(listOf("start", "cancel", "end"), calls)
        assertFalse(a.isRunning)
    }

    @Test
    fun theGlThreadTickDrivesTheAnimationToItsEnd() {
        val box = Box()
        val a = PropertyAnimator.ofFloat(box, xProperty, 5f)
        // With zero duration, the first tick both fixes the time base and reaches the end, so one
        // gl.tick finishes it.
        a.duration = 0L
        var ended = false
        a.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) { ended = true }
        })
        a.start()
        gl.tick()
        assertTrue(ended)
        assertEquals(5f, box.x, 0f)
        assertFalse(a.isRunning)
    }
}
