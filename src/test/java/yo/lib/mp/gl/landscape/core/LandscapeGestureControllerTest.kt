/*
 * Dispatches taps through a stage to a view watched by LandscapeGestureController and counts its
 * doubleTouchEvent. Each tap is a down at (x, 10) and an up 50 ms later. The count is checked
 * cumulatively and stays at the 1 from the first pair. That shows a third tap does not pair with
 * the tap before it, a pair 400 ms apart or 101 density units apart does not count, a tap on the
 * button in between breaks a pair, and taps after stop count for nothing.
 */
package yo.lib.mp.gl.landscape.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.core.Platform
import rs.core.system.DeviceInfo
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.TouchEvent

/** Taps reach the landscape view through the stage: two near, quick taps make one double tap. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LandscapeGestureControllerTest {
    /**
     * A renderer with an empty initialize that never draws, which is enough for the stage to route
     * touches.
     */
    private class Renderer : StageRenderer("test") {
        override fun createTextureManager() = MpTextureManager(this)
        override fun initialize() {}
        override fun shouldDraw() = false
    }

    private class Touch(action: Int, x: Float, y: Float, time: Long) : TouchEvent(action, x, y, time) {
        override fun getPointerIdAt(pointerIndex: Int) = 0
        override fun getPointerXAt(pointerIndex: Int) = pointerX
        override fun getPressureAt(pointerIndex: Int) = 1f
        override fun getPointerTypeAt(pointerIndex: Int) = 0
        override val pointerCount2 = 1
        override val actionIndex2 = 1
    }

    @Test
    fun twoNearQuickTapsOnTheViewMakeADoubleTap() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        val stage = object : PixiStage(Renderer()) {}
        val view = DisplayObjectContainer()
        stage.addChild(view)
        // A hud button over the view takes its own touches.
        val button = DisplayObjectContainer().also { it.isInteractive = true; it.hitRect = Rect2(500f, 0f, 50f, 50f) }
        stage.addChild(button)
        // The controller watches only from start until stop.
        val controller = LandscapeGestureController(view)
        controller.start()
        var doubles = 0
        controller.doubleTouchEvent.subscribe { doubles++ }
        fun tap(x: Float, time: Long) {
            stage.dispatchRsEvent(Touch(TouchEvent.ACTION_DOWN, x, 10f, time), time)
            stage.dispatchRsEvent(Touch(TouchEvent.ACTION_UP, x, 10f, time + 50), time + 50)
        }

        tap(100f, 0)
        // 200 ms and 10 px after the first tap, so the two taps form the one double tap.
        tap(110f, 200)
        assertEquals(1, doubles)
        // A third tap starts a new pair.
        tap(110f, 400)
        assertEquals(1, doubles)
        // Too slow, then too far apart.
        tap(100f, 2000)
        // Same spot, but 400 ms apart.
        tap(100f, 2400)
        tap(100f, 4000)
        // 200 ms apart, but 101 units times DeviceInfo.density to the right, so the distance
        // scales with the screen density.
        tap(100f + 101f * DeviceInfo.density, 4200)
        // A tap on the button breaks the pair.
        tap(100f, 6000)
        tap(520f, 6100)
        // The first and third taps are 200 ms apart at the same x, yet the tap on the button
        // between them stops them from pairing.
        tap(100f, 6200)
        assertEquals(1, doubles)

        controller.stop()
        // After stop, a pair that would otherwise count is ignored.
        tap(100f, 8000)
        tap(100f, 8200)
        assertEquals(1, doubles)
    }
}
