package rs.lib.mp.geom

import rs.lib.mp.pixi.Rect2

object GeomUtil {
    /** The segment [line] touches the rectangle [rect]: the boxes overlap and the corners are not all on one side of it. */
    fun intersects(line: LineSegment, rect: Rect2): Boolean {
        if (!line.getBounds().intersects(rect)) return false
        val sides = listOf(rect.x to rect.y, rect.right to rect.y, rect.x to rect.bottom, rect.right to rect.bottom)
            .map { (x, y) -> Math.signum(line.dx() * (y - line.start.y) - line.dy() * (x - line.start.x)) }
        return sides.any { it >= 0f } && sides.any { it <= 0f }
    }
}
