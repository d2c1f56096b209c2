package rs.lib.mp.math

import kotlin.math.PI

object AngleMath {

    private const val TWO_PI = (2 * PI).toFloat()

    /**
     * Whether [angle] lies on the arc swept from [from] to [to] (radians), turning toward lower
     * angles when [negative], else toward higher ones. Both ends count.
     */
    @JvmStatic
    fun isAngleBetween(from: Float, to: Float, angle: Float, negative: Boolean): Boolean {
        val sweep = if (negative) norm(from - to) else norm(to - from)
        val toAngle = if (negative) norm(from - angle) else norm(angle - from)
        return toAngle <= sweep
    }

    private fun norm(a: Float): Float {
        val r = a % TWO_PI
        return if (r < 0) r + TWO_PI else r
    }
}
