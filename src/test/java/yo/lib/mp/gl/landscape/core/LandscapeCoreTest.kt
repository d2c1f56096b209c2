/*
 * Sends synthetic single-pointer drags through a PixiStage to the view of a LandscapeCore. It
 * records the core's events, in order, in a string log. Each drag is a down, a move to the
 * midpoint at +20 ms, a move to the end at +40 ms, and an up at +60 ms. A mostly vertical downward
 * drag gives start, two pans and an end. A mostly sideways drag gives only touch and swipe. An
 * upward drag gives only touch, and a drag that begins on the interactive button adds nothing at
 * all.
 */
package yo.lib.mp.gl.landscape.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.core.Platform
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.TouchEvent

/** Drags on the landscape view: a pull down is a pan, a sideways drag a swipe. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LandscapeCoreTest {
    /**
     * A renderer with an empty initialize whose shouldDraw is false, so nothing is drawn while the
     * stage dispatches events.
     */
    private class Renderer : StageRenderer("test") {
        override fun createTextureManager() = MpTextureManager(this)
        override fun initialize() {}
        override fun shouldDraw() = false
    }

    /**
     * One pointer only: every index answers with id 0, the event's own x, and full pressure.
     */
    private class Touch(action: Int, x: Float, y: Float, time: Long) : TouchEvent(action, x, y, time) {
        override fun getPointerIdAt(pointerIndex: Int) = 0
        override fun getPointerXAt(pointerIndex: Int) = pointerX
        override fun getPressureAt(pointerIndex: Int) = 1f
        override fun getPointerTypeAt(pointerIndex: Int) = 0
        override val pointerCount2 = 1
        override val actionIndex2 = 1
    }

    @Test
    fun aPullDownIsAPanAndASidewaysDragASwipe() {
        // The application context is attached before the stage and the core are built.
        Platform.attachContext(RuntimeEnvironment.getApplication())
        val stage = object : PixiStage(Renderer()) {}
        val view = DisplayObjectContainer()
        val core = LandscapeCore(view)
        stage.addChild(view)
        // A hud button over the view takes its own touches.
        val button = DisplayObjectContainer().also { it.isInteractive = true; it.hitRect = Rect2(500f, 0f, 50f, 50f) }
        stage.addChild(button)
        val log = ArrayList<String>()
        core.touchEvent.subscribe { log.add("touch") }
        core.onPanStart.subscribe { log.add("start") }
        // The pan offset's second entry is logged with each pan. In the first drag it stays at
        // 100, the y where the finger went down, while the pointer moves on.
        core.onPan.subscribe { log.add("pan ${it.pointerY.toInt()} from ${core.getPanOffset()!!.data[1].toInt()}") }
        core.onPanEnd.subscribe { log.add("end panning=${core.isPanning()}") }
        core.swipeEvent.subscribe { log.add("swipe") }
        fun drag(x0: Float, y0: Float, x1: Float, y1: Float, time: Long) {
            stage.dispatchRsEvent(Touch(TouchEvent.ACTION_DOWN, x0, y0, time), time)
            // The midpoint of the first drag is ((100+110)/2, (100+400)/2) = (105, 250), which
            // gives the logged "pan 250".
            stage.dispatchRsEvent(Touch(TouchEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, time + 20), time + 20)
            stage.dispatchRsEvent(Touch(TouchEvent.ACTION_MOVE, x1, y1, time + 40), time + 40)
            stage.dispatchRsEvent(Touch(TouchEvent.ACTION_UP, x1, y1, time + 60), time + 60)
        }

        drag(100f, 100f, 110f, 400f, 0)
        // Both moves pan, since dy is 150 and then 300 against a dx of 5 and then 10. After the
        // up, isPanning is already false when onPanEnd fires.
        assertEquals(listOf("touch", "start", "pan 250 from 100", "pan 400 from 100", "end panning=false"), log)
        log.clear()
        // The x distance is 300 against a y distance of 10, so this drag is a swipe with no pan
        // events.
        drag(100f, 100f, 400f, 110f, 1000)
        assertEquals(listOf("touch", "swipe"), log)
        log.clear()
        // Upwards is no pull; a drag from the button is none of the landscape's.
        drag(100f, 400f, 110f, 100f, 2000)
        // The start point (520, 10) lies inside the button's hit rect, so the landscape logs
        // nothing for this drag, not even a touch.
        drag(520f, 10f, 520f, 400f, 3000)
        assertEquals(listOf("touch"), log)
        assertFalse(core.isPanning())
    }
}
