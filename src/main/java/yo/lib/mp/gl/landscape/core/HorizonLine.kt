package yo.lib.mp.gl.landscape.core

import rs.lib.mp.math.Point2

/**
 * The line where a landscape's ground meets the sky, as points in scene coordinates.
 */
class HorizonLine(val points: Array<Point2>) {
    /**
     * The highest point of the line, which is the least y.
     */
    fun getMinY(): Float = points.minOf { it.values[1] }
}
