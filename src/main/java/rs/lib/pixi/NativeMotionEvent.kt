/*
 * Adapts an Android MotionEvent: the action and the first pointer's x and y go to the base
 * constructor, and each per-pointer query casts the stored native event back to MotionEvent and
 * looks it up by pointer index.
 */
package rs.lib.pixi

import android.view.MotionEvent
import rs.lib.mp.pixi.TouchEvent

@Suppress("FunctionName")
class NativeMotionEvent (nativeEvent: MotionEvent, timestamp: Long) : TouchEvent(nativeEvent.action, nativeEvent.x, nativeEvent.y, timestamp) {

    override fun getPointerIdAt(n: Int): Int = (nativeEvent as MotionEvent).getPointerId(n)

    override val pointerCount2: Int
        get ( ) = (nativeEvent as MotionEvent).pointerCount

    // Callers read actionIndex2 as the pointer count too (a value above 1 is a multi-touch).
    override val actionIndex2: Int
        get ( ) = (nativeEvent as MotionEvent).pointerCount

    override fun getPointerTypeAt(n: Int): Int = (nativeEvent as MotionEvent).getToolType(n)

    override fun getPressureAt(n: Int): Float = (nativeEvent as MotionEvent).getPressure(n)

    override fun getPointerXAt(n: Int): Float = (nativeEvent as MotionEvent).getX(n)

    /**
     * The casts in every override depend on this assignment having stored a MotionEvent.
     */
    init {
        this.nativeEvent = nativeEvent
    }
}
