/*
 * Builds a random straight flight path in PlaneBox coordinates from an angle and a start point. In
 * 30% of cases the path starts at a random x on y = 0 and heads to the farther side edge.
 * Otherwise it starts at the left or right edge, heads to the opposite edge and starts either low
 * while climbing or lower down with the angle negated. The end is wherever the line first reaches
 * the target x or the height.
 */
package yo.lib.mp.gl.landscape.sky.planes

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.tan
import kotlin.random.Random
import rs.core.FloatRange
import rs.core.random.RandomUtils
import rs.lib.mp.geom.LineSegment

class PlaneTrajectory(private val box: PlaneBox) {
    /**
     * Either a FloatRange, which gives random degrees between its ends, or a Float in degrees.
     */
    var angle: Any = 5f

    fun createPath(): LineSegment {
        var skyWidth = box.width
        var skyHeight = box.height
        val angle = angle
        var beta: Float
        var y = 0f
        var x: Float
        if (angle is FloatRange) {
            beta = RandomUtils.randomFloat(angle)
        } else
            beta = angle as Float
        if (Random.nextFloat() < 0.3f) {
            x = Random.nextFloat() * skyWidth
            if (!(x < skyWidth / 2)) {
                // fly towards the left edge, angle mirrored
                skyWidth = 0f
                // Equals 180 - beta, so 3° becomes 177° and the path points left.
                beta += (90 - beta) * 2
            }
        } else {
            val endX: Float
            if (Random.nextFloat() < 0.5f) {
                endX = skyWidth
                x = 0f
            } else {
                beta += (90 - beta) * 2
                x = skyWidth
                endX = 0f
            }
            if (Random.nextFloat() < 0.5f) {
                val bottomMax = 0f
                // h is the rise over the full width at 5°. With width 1000, h ≈ 87.5, so y falls
                // in [0, height - 87.5], or 0 if the height is smaller.
                val h = (skyWidth * tan(5 * PI / 180)).toFloat()
                val topMax = max(bottomMax, skyHeight - h)
                y = RandomUtils.randomFloat(bottomMax, topMax)
            } else {
                // With the angle negated, y starts at least the half-width rise at 5°.
                beta = -beta
                val h = (skyWidth / 2 * tan(5 * PI / 180)).toFloat()
                y = RandomUtils.randomFloat(h, max(h, skyHeight))
            }
            skyWidth = endX
        }
        val p = tan(beta * PI / 180).toFloat()
        if (p != 0f) {
            val rest = skyHeight - y
            // If the rise to the target x would reach the remaining height, the end x is cut where
            // y meets skyHeight. For x = 0, target 1000, slope 0.05, y = 0 and height 30: the rise
            // is 50 ≥ 30, so the end is at (600, 30).
            if (!((skyWidth - x) * p < rest)) {
                skyWidth = x + rest * (1 / p)
            } else {
                skyHeight = (skyWidth - x) * p + y
            }
        } else {
            skyHeight = (skyWidth - x) * p + y
        }
        // Both y values are shifted by box.y, into coordinates relative to the box.
        y -= box.y
        skyHeight -= box.y
        return LineSegment(x, y, skyWidth, skyHeight)
    }


}
