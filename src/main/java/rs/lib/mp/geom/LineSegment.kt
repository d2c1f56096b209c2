package rs.lib.mp.geom

import rs.lib.mp.math.Point2
import kotlin.math.atan2
import kotlin.math.hypot

/** The segment from [start] to [end], in stage coordinates (y down). */
class LineSegment(x1: Float, y1: Float, x2: Float, y2: Float) {
    val start = Point2(x1, y1)
    val end = Point2(x2, y2)

    fun setStart(x: Float, y: Float) {
        start.data[0] = x
        start.data[1] = y
    }

    fun setEnd(x: Float, y: Float) {
        end.data[0] = x
        end.data[1] = y
    }

    fun dx(): Float = end.data[0] - start.data[0]

    fun dy(): Float = end.data[1] - start.data[1]

    fun length(): Float = hypot(dx(), dy())

    /** The direction from [start] to [end] in degrees, -180..180; 90 points down the stage. */
    fun angle(): Float = Math.toDegrees(atan2(dy(), dx()).toDouble()).toFloat()

    fun getDeltaX(): Float = dx()

    fun getDeltaY(): Float = dy()

    fun getLength(): Float = length()

    fun getAngle(): Float = angle()
}
