/*
 * Turns touch events on one display object into tap callbacks. attach subscribes to the object's
 * onMotion signal. A down resets state, a tracked move cancels the tap, and an up with no such
 * move calls the handler. attach must come before detach, which otherwise throws.
 */
package rs.lib.mp.gl.display

import rs.core.event.ObjectEventListener
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TouchEvent

class TapListener() {
    private lateinit var target: DisplayObject
    private lateinit var handler: TapHandler
    @JvmField
    var clearTouchOnTap = true

    private var downPoint: Point2? = null
    private var tapPending: Boolean = false
    private var attached: Boolean = false
    private val motionListener = object : ObjectEventListener<TouchEvent> {
        override fun onEvent(value: TouchEvent) {
            handleMotion(value)
        }
    }

    fun attach(dob: DisplayObject, handler: TapHandler) {
        this.target = dob
        dob.onMotion.add(motionListener)
        this.handler = handler
        attached = true
    }

    fun isAttached(): Boolean {
        return attached
    }

    /**
     * detaches the listener
     */
    fun detach() {
        if (!attached) {
            throw RuntimeException("TapListener is not added yet")
        }
        target.onMotion.remove(motionListener)
        attached = false
    }

    private fun dispatchTap(k1: TouchEvent) {
        handler.onTap(k1)
    }

    private fun handleMotion(k1: TouchEvent) {
        // Every event is consumed; only a dispatched tap with clearTouchOnTap resets it.
        k1.consumed = true

        // When actionIndex2 exceeds 1 and no tracked move has been seen, the event is marked
        // handled, the down point is dropped and nothing is dispatched.
        if (k1.actionIndex2 > 1 && !tapPending) {
            k1.isHandled = true
            downPoint = null
            return
        }

        when (k1.action) {
            // down
            0 -> {
                downPoint = Point2(k1.pointerX, k1.pointerY)
                tapPending = false
            }
            // up
            1 -> {
                downPoint = null
                if (!tapPending) {
                    // consumed is reset before the handler runs, so the handler can still set it.
                    if (clearTouchOnTap) k1.consumed = false
                    dispatchTap(k1)
                }
            }
            // move
            2 -> {
                // Untracked moves do not cancel the tap.
                if (k1.isTracked) {
                    tapPending = true
                }
            }
        }

    }

    abstract class TapHandler {
       abstract fun onTap(e: TouchEvent)
    }
}
