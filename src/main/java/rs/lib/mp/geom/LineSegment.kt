package rs.lib.mp.geom

import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.Rect2
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/** The segment from [start] to [end], in stage coordinates (y down). */
class LineSegment(x1: Float, y1: Float, x2: Float, y2: Float) {
    val start = Point2(x1, y1)
    val end = Point2(x2, y2)

    constructor(start: Point2, end: Point2) : this(start.x, start.y, end.x, end.y)

    fun copy(): LineSegment = LineSegment(start, end)

    fun getDelta(): Point2 = Point2(dx(), dy())

    /** Moves the end [t] of the way from the start (1 leaves it). */
    fun scale(t: Float) = setEnd(start.x + dx() * t, start.y + dy() * t)

    /** Lengthens the segment at its end by [d] (shortens it for a negative one). */
    fun extend(d: Float) {
        val len = length()
        if (len > 0f) scale((len + d) / len)
    }

    fun getBounds(): Rect2 = Rect2(minOf(start.x, end.x), minOf(start.y, end.y), abs(dx()), abs(dy()))

    /**
     * Where this segment's line crosses [other]: the share of this segment from its start (below 0
     * or above 1 when the crossing lies beyond an end), or null when they are parallel or the
     * crossing is off [other].
     */
    fun intersect(other: LineSegment): Float? {
        val d = dx() * other.dy() - dy() * other.dx()
        if (d == 0f) return null
        val qx = other.start.x - start.x
        val qy = other.start.y - start.y
        val u = (qx * dy() - qy * dx()) / d
        if (u < 0f || u > 1f) return null
        return (qx * other.dy() - qy * other.dx()) / d
    }

    fun setStart(x: Float, y: Float) {
        start.data[0] = x
        start.data[1] = y
    }

    fun setEnd(x: Float, y: Float) {
        end.data[0] = x
        end.data[1] = y
    }

    /** Swaps the start and the end in place. */
    fun reverse() {
        val x = start.x
        val y = start.y
        setStart(end.x, end.y)
        setEnd(x, y)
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
