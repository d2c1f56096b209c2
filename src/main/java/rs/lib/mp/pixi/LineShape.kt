package rs.lib.mp.pixi

import rs.lib.mp.math.Point2
import kotlin.math.atan2
import kotlin.math.hypot

/** A straight line from start to end, thickness wide: a quad laid along it, centred on it. */
class LineShape : Quad() {
    private val start = Point2()
    private val end = Point2()
    private var thickness = 1f

    init {
        update()
    }

    fun setStart(p: Point2) {
        start.x = p.x
        start.y = p.y
        update()
    }

    fun setEnd(p: Point2) {
        end.x = p.x
        end.y = p.y
        update()
    }

    fun setThickness(value: Float) {
        thickness = value
        update()
    }

    private fun update() {
        val dx = end.x - start.x
        val dy = end.y - start.y
        setSize(hypot(dx, dy), thickness)
        pivotY = thickness / 2
        x = start.x
        y = start.y
        rotation = atan2(dy, dx)
    }
}
