package yo.lib.mp.gl.landscape.core

import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.system.DeviceInfo
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TouchEvent
import kotlin.math.abs

/**
 * The double-tap detector of the landscape view: while started, it watches the stage's touches. A
 * tap is a one-finger down and up that did not drag; a tap that ends within [DOUBLE_TAP_MS] of the
 * last one and within 100 dp of it fires doubleTouchEvent with its up event, and a third tap starts
 * over. Touches that another interactive object (a hud button) took are no taps on the landscape.
 */
class LandscapeGestureController(private val view: DisplayObject) {
    val doubleTouchEvent = FunctionSignal<TouchEvent>()
    /** A single tap on the view (the first of a possible pair), with its up event. */
    val onTap = FunctionSignal<TouchEvent>()
    private var stage: PixiStage? = null
    private var lastTapTime = -1L
    private var lastTapX = 0f
    private var lastTapY = 0f

    private val touchListener = object : ObjectEventListener<TouchEvent> {
        override fun onEvent(value: TouchEvent) {
            onTouch(value)
        }
    }

    fun start() {
        if (stage != null) return
        val stage = view.requireStage()
        this.stage = stage
        stage.updater.touchDispatcher.addListener(touchListener)
    }

    fun stop() {
        val stage = stage ?: return
        stage.updater.touchDispatcher.removeListener(touchListener)
        this.stage = null
        lastTapTime = -1L
    }

    private fun isOnView(target: Any?): Boolean = isTouchOnView(target, view, stage)

    private fun onTouch(e: TouchEvent) {
        if (e.action == TouchEvent.ACTION_DOWN || e.action == TouchEvent.ACTION_MOVE) return
        // A second finger, a cancel, a drag or a touch taken by something else breaks the pair.
        if (e.action != TouchEvent.ACTION_UP || e.isTracked || e.pointerCount2 > 1 || !isOnView(e.target)) {
            lastTapTime = -1L
            return
        }
        val slop = DOUBLE_TAP_SLOP_DP * DeviceInfo.density
        val isDouble = lastTapTime >= 0 && e.timestamp - lastTapTime <= DOUBLE_TAP_MS &&
            abs(e.pointerX - lastTapX) <= slop && abs(e.pointerY - lastTapY) <= slop
        if (isDouble) {
            lastTapTime = -1L
            doubleTouchEvent.fire(e)
            return
        }
        lastTapTime = e.timestamp
        lastTapX = e.pointerX
        lastTapY = e.pointerY
        onTap.fire(e)
    }

    companion object {
        private const val DOUBLE_TAP_MS = 300L
        private const val DOUBLE_TAP_SLOP_DP = 100f
    }
}

/** Whether a touch on [target] is on [view]: the stage itself or [view] or one of its children. */
internal fun isTouchOnView(target: Any?, view: DisplayObject, stage: PixiStage?): Boolean {
    if (target == stage) return true
    var dob = target as? DisplayObject
    while (dob != null) {
        if (dob == view) return true
        dob = dob.parent
    }
    return false
}
