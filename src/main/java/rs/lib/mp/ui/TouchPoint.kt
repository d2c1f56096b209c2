package rs.lib.mp.ui

import rs.lib.mp.math.Point2

/**
 * touch point with coordinates and touch id
 *
 */
class TouchPoint(val touchId: Long, val point: Point2) {
    /**
     * x and y start at 0 and are separate from point; setting them leaves point unchanged.
     */
    var x = 0f
    var y = 0f
        get() {
            return field
        }
        set(value) {
            field = value
        }
}
