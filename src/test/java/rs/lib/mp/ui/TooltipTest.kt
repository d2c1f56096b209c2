/*
 * Drives a Tooltip through its two ways of closing under Robolectric: a tap, made by firing touch
 * actions 0 and then 1 into onMotion, and a timeout driven by idling the main looper. The opened
 * helper counts onFinish firings so each path can be checked to finish exactly once.
 */
package rs.lib.mp.ui

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.Platform
import rs.lib.mp.pixi.TouchEvent
import java.time.Duration

/** The tooltip's close rules: the guides mark a feature seen only when the user tapped it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TooltipTest {

    @Before
    fun attach() = Platform.attachContext(RuntimeEnvironment.getApplication())

    /**
     * A single-pointer touch at (5, 5) with full pressure.
     */
    private class Touch(action: Int) : TouchEvent(action, 5f, 5f, 0L) {
        override fun getPointerIdAt(pointerIndex: Int) = 0
        override fun getPointerXAt(pointerIndex: Int) = pointerX
        override fun getPressureAt(pointerIndex: Int) = 1f
        override fun getPointerTypeAt(pointerIndex: Int) = 0
        override val pointerCount2 = 1
        override val actionIndex2 = 1
    }

    /**
     * Returns the tooltip together with a one-slot array, which the onFinish lambda can increment
     * from inside.
     */
    private fun opened(durationMs: Long): Pair<Tooltip, IntArray> {
        val tooltip = Tooltip()
        val finishes = IntArray(1)
        tooltip.onFinish.add { finishes[0]++ }
        tooltip.durationMs = durationMs
        tooltip.open()
        return Pair(tooltip, finishes)
    }

    @Test
    fun aTapClosesItOnceAsSeenAndATimeoutAsNotSeen() {
        // A duration of 0 leaves only the tap to close it. The explicit close after the tap must
        // neither fire onFinish again nor change the reason.
        val (tapped, tapFinishes) = opened(0)
        tapped.onMotion.fire(Touch(0))
        tapped.onMotion.fire(Touch(1))
        tapped.close()
        assertEquals(Tooltip.STATE_CLOSED, tapped.state)
        assertEquals(Tooltip.CLOSED_BY_TAP, tapped.closeReason)
        assertEquals(1, tapFinishes[0])
        assertFalse(tapped.isVisible)

        val (timed, timedFinishes) = opened(5000)
        // After 4900 of 5000 ms the tooltip is still open; 200 ms more passes the duration and
        // closes it as a timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        assertEquals(Tooltip.STATE_OPEN, timed.state)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(Tooltip.CLOSED_BY_TIMEOUT, timed.closeReason)
        assertEquals(1, timedFinishes[0])
    }
}
