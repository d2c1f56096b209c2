/*
 * Carries one pointer action with its primary coordinates and timestamp, while subclasses give
 * per-pointer details for multi-touch input. The pressed, hovered, dragged and handled flags can
 * be set as the event passes through handlers, and isTracked combines three of them.
 */
package rs.lib.mp.pixi

import rs.core.event.Event
import rs.lib.mp.math.Point2

abstract class TouchEvent(val action: Int, val pointerX: Float, val pointerY: Float, val timestamp: Long) : Event("RsEvent") {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var nativeEvent: Any
    var point: Point2? = null
    private var pressed = false
    private var hovered = false
    var dragged: Boolean = false
    private var handled: Boolean = false

    var isPressed: Boolean
        get() = pressed
        set(value) {
            pressed = value
        }

    var isHovered: Boolean
        get() = hovered
        set(value) {
            hovered = value
        }

    var isHandled: Boolean
        get() = handled
        set(value) {
            handled = value
        }

    val isCancel: Boolean
        get() = action == ACTION_CANCEL


    /**
     * Returns true if the action should be associated with a mouse down on the stage
     */
    val isDown: Boolean
        get() = action == ACTION_DOWN || action == ACTION_POINTER_DOWN

    /**
     * True if any handler marked the pointer as pressed, hovered or dragged.
     */
    val isTracked: Boolean
        get() = pressed || hovered || dragged

    val isMove: Boolean
        get() = action == ACTION_MOVE

    override fun toString(): String {
        // An action code missing from actionNames prints as its number, for example action=7.
        return "action=" + (actionNames[action] ?: action) + ", x=" + pointerX + ", y=" + pointerY + '}'.toString()
    }

    /**
     * A cancel counts as an up, so the cleanup code for a released pointer also runs when the
     * gesture is cancelled.
     */
    val isUp: Boolean
        get() = action == ACTION_UP || action == ACTION_CANCEL || action == ACTION_POINTER_UP

    /**
     * Per-pointer accessors take an index between 0 and pointerCount2 - 1.
     */
    abstract fun getPointerIdAt(pointerIndex: Int): Int

    abstract fun getPointerXAt(pointerIndex: Int): Float

    abstract fun getPressureAt(pointerIndex: Int): Float

    abstract fun getPointerTypeAt(pointerIndex: Int): Int

    abstract val pointerCount2: Int

    abstract val actionIndex2: Int

    companion object {

        /**
         * These codes have the same values as Android MotionEvent action codes.
         */
        const val ACTION_DOWN = 0

        const val ACTION_UP = 1

        const val ACTION_MOVE = 2

        const val ACTION_CANCEL = 3

        const val ACTION_OUTSIDE = 4

        const val ACTION_POINTER_DOWN = 5

        const val ACTION_POINTER_UP = 6

        private val actionNames = mapOf(
                ACTION_DOWN to "down",
                ACTION_UP to "up",
                ACTION_MOVE to "move",
                ACTION_CANCEL to "cancel",
                ACTION_OUTSIDE to "outside",
                ACTION_POINTER_DOWN to "pointer_down",
                ACTION_POINTER_UP to ("pointer_up")
        )
    }


}
