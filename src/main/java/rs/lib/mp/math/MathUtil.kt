package rs.lib.mp.math

import kotlin.math.abs

object MathUtil {
    const val DEGREES_PER_RADIAN = 57.29578f

    /** The area under the straight segment from a to b (a trapezoid over b.x - a.x). */
    fun integrateSegment(a: Point2, b: Point2): Float = segmentArea(a, b)


    private const val EPSILON = 1e-6f

    /** Where [value] lies from [start] to [end]: 0 at start and before, 1 at end and beyond. */
    @JvmStatic
    fun progress(value: Float, start: Float, end: Float): Float = ((value - start) / (end - start)).coerceIn(0f, 1f)

    /**
     * 1 up to [start], falling in a line to 0 at [end] and 0 beyond; for example (0.575, 0.65, 0.5)
     * gives 0.5.
     */
    @JvmStatic
    fun falloff(value: Float, end: Float, start: Float): Float = (1 - (value - start) / (end - start)).coerceIn(0f, 1f)

    /** [a] at t = 0 to [b] at t = 1, in a line (t is not clamped). */
    @JvmStatic
    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /**
     * The easing curve from (0, 0) to (1, 1) with the Bezier control points [p1] and [p2]: its y
     * where its x is [x] (x clamped to 0..1).
     */
    @JvmStatic
    fun curve(p1: Point2, p2: Point2, x: Float): Float {
        fun bezier(t: Float, c1: Float, c2: Float): Float {
            val u = 1 - t
            return 3 * u * u * t * c1 + 3 * u * t * t * c2 + t * t * t
        }
        val target = x.coerceIn(0f, 1f)
        var low = 0f
        var high = 1f
        var t = target
        // x grows with t on every easing curve whose control x values lie in 0..1.
        repeat(30) {
            t = (low + high) / 2
            if (bezier(t, p1.data[0], p2.data[0]) < target) low = t else high = t
        }
        return bezier(t, p1.data[1], p2.data[1])
    }

    /** Equal within 1e-6. */
    @JvmStatic
    fun isEqual(a: Float, b: Float): Boolean = a == b || abs(a - b) < EPSILON

    /** The half-float bits of [value], as the vertex buffers store it. */
    @JvmStatic
    fun toShort(value: Float): Short = HalfFloatUtil.toHalf(value)

    /** The Catmull-Rom spline through [p1] (t = 0) and [p2] (t = 1), shaped by [p0] and [p3]. */
    @JvmStatic
    fun interpolate(p0: Point2, p1: Point2, p2: Point2, p3: Point2, t: Float): Point2 {
        val t2 = t * t
        val t3 = t2 * t
        fun axis(i: Int): Float {
            val a = p0.data[i]
            val b = p1.data[i]
            val c = p2.data[i]
            val d = p3.data[i]
            return 0.5f * (2 * b + (c - a) * t + (2 * a - 5 * b + 4 * c - d) * t2 + (3 * b - a - 3 * c + d) * t3)
        }
        return Point2(axis(0), axis(1))
    }

    @JvmStatic
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float =
        kotlin.math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1))

    @JvmStatic
    fun toDegrees(radians: Double): Double = Math.toDegrees(radians)

    @JvmStatic
    fun toRadians(degrees: Double): Double = Math.toRadians(degrees)

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    /** [a] modulo [b], always between 0 and [b] (Kotlin's % keeps the sign of [a]). */
    @JvmStatic
    fun mod(a: Float, b: Float): Float = a - b * kotlin.math.floor(a / b)

    /** Area under the straight segment from [a] to [b] (x, y): (b.x - a.x) * (a.y + b.y) / 2. */
    @JvmStatic
    fun segmentArea(a: Point2, b: Point2): Float = (b.data[0] - a.data[0]) * (a.data[1] + b.data[1]) / 2f
}
