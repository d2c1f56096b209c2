package yo.lib.mp.gl.landscape.core

import kotlin.math.abs
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TouchEvent

/**
 * The drags on the landscape view, while the view is on a stage. A one-finger touch that goes
 * down on the landscape itself (not on a control above it) fires touchEvent; panOffset is where it
 * went down. Once it has moved past the touch slop, a drag that goes down more than sideways is a
 * pan (the pull that asks for a weather update): onPanStart, then onPan with each move, and
 * onPanEnd when the finger lifts, a second finger comes or the touch is cancelled. A drag that
 * goes sideways is a swipe: onSwipe with each move, and swipeEvent when it ends.
 */
class LandscapeCore(private val view: DisplayObject) {
    val touchEvent = FunctionSignal<TouchEvent>()
    val swipeEvent = FunctionSignal<TouchEvent>()
    val onSwipe = FunctionSignal<TouchEvent>()
    val onPanStart = FunctionSignal<TouchEvent>()
    val onPan = FunctionSignal<TouchEvent>()
    val onPanEnd = FunctionSignal<TouchEvent>()
    private var stage: PixiStage? = null
    private var panOffset: Point2? = null
    private var panning = false
    private var swiping = false

    private val touchListener = object : ObjectEventListener<TouchEvent> {
        override fun onEvent(value: TouchEvent) {
            onTouch(value)
        }
    }

    init {
        view.onAddedToStage.add { start() }
        view.onRemovedFromStage.add { stop() }
        if (view.stage != null) start()
    }

    fun getPanOffset(): Point2? = panOffset

    fun isPanning(): Boolean = panning

    private fun start() {
        if (stage != null) return
        val stage = view.requireStage()
        this.stage = stage
        stage.updater.touchDispatcher.addListener(touchListener)
    }

    private fun stop() {
        val stage = stage ?: return
        stage.updater.touchDispatcher.removeListener(touchListener)
        this.stage = null
        panOffset = null
        panning = false
        swiping = false
    }

    private fun isOnView(target: Any?): Boolean = isTouchOnView(target, view, stage)

    private fun onTouch(e: TouchEvent) {
        if (e.isDown) {
            // A second finger ends the drag; a touch that a control took is none of the landscape's.
            if (e.pointerCount2 > 1 || !isOnView(e.target)) {
                end(e)
                return
            }
            panOffset = Point2(e.pointerX, e.pointerY)
            panning = false
            swiping = false
            touchEvent.fire(e)
            return
        }
        val start = panOffset ?: return
        if (e.isMove) {
            if (!panning && !swiping) {
                // The interaction manager marks the axes the touch has moved past the slop on:
                // hovered for y, pressed for x.
                val dx = e.pointerX - start.data[0]
                val dy = e.pointerY - start.data[1]
                if (e.isHovered && dy > abs(dx)) {
                    panning = true
                    onPanStart.fire(e)
                } else if (e.isPressed && abs(dx) >= abs(dy)) {
                    swiping = true
                }
            }
            if (panning) onPan.fire(e)
            if (swiping) onSwipe.fire(e)
            return
        }
        if (e.isUp) end(e)
    }

    private fun end(e: TouchEvent) {
        if (panOffset == null) return
        val wasPanning = panning
        val wasSwiping = swiping
        panOffset = null
        panning = false
        swiping = false
        if (wasPanning) onPanEnd.fire(e)
        if (wasSwiping && !e.isCancel) swipeEvent.fire(e)
    }
}
