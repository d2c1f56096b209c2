package rs.lib.mp.math

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/** A 2D point or vector on a float pair; the arithmetic returns new points, the verbs change this one. */
class Point2(val data: FloatArray) {

    constructor() : this(0f, 0f)
    constructor(value: Float) : this(value, value)
    constructor(x: Float, y: Float) : this(floatArrayOf(x, y))
    constructor(p: Point2) : this(p.data[0], p.data[1])

    val values: FloatArray get() = data
    val v: FloatArray get() = data
    fun values(): FloatArray = data
    fun toArray(): FloatArray = data
    val coords: FloatArray get() = data
    fun coords(): FloatArray = data
    fun array(): FloatArray = data

    operator fun get(i: Int): Float = data[i]

    var x: Float
        get() = data[0]
        set(value) { data[0] = value }

    var y: Float
        get() = data[1]
        set(value) { data[1] = value }

    operator fun plus(p: Point2) = Point2(data[0] + p.data[0], data[1] + p.data[1])
    operator fun minus(p: Point2) = Point2(data[0] - p.data[0], data[1] - p.data[1])
    operator fun times(k: Float) = Point2(data[0] * k, data[1] * k)
    operator fun div(k: Float) = Point2(data[0] / k, data[1] / k)

    fun add(p: Point2) = plus(p)
    fun subtract(p: Point2) = minus(p)
    fun multiply(p: Point2) = Point2(data[0] * p.data[0], data[1] * p.data[1])
    fun multiply(k: Float) = times(k)
    fun scale(k: Float) = times(k)
    fun scaled(k: Float) = times(k)
    fun plusScalar(k: Float) = Point2(data[0] + k, data[1] + k)
    fun minusScalar(k: Float) = Point2(data[0] - k, data[1] - k)

    /** Both coordinates are numbers (a NaN marks an unset point, as ArenaTarget's unset target). */
    fun isDefined(): Boolean = !data[0].isNaN() && !data[1].isNaN()

    fun length(): Float = sqrt(data[0] * data[0] + data[1] * data[1])

    fun distanceTo(p: Point2): Float = minus(p).length()

    fun dot(p: Point2): Float = data[0] * p.data[0] + data[1] * p.data[1]

    /** Scales this vector to length 1 in place (a zero vector stays zero) and returns it. */
    fun normalize(): Point2 {
        val len = length()
        if (len > 0f) {
            data[0] /= len
            data[1] /= len
        }
        return this
    }

    /** A unit vector in this one's direction, as a new point (a zero vector stays zero). */
    fun normalized(): Point2 = Point2(data[0], data[1]).normalize()

    /** This vector turned by [degrees] counter-clockwise. */
    fun rotated(degrees: Float): Point2 {
        val r = Math.toRadians(degrees.toDouble())
        val c = cos(r).toFloat()
        val s = sin(r).toFloat()
        return Point2(data[0] * c - data[1] * s, data[0] * s + data[1] * c)
    }

    /** This vector times the 2x2 matrix [m], given row by row (as [Vec4.createRotation] makes it). */
    fun rotate(m: Vec4) = Point2(m[0] * data[0] + m[1] * data[1], m[2] * data[0] + m[3] * data[1])

    fun copy() = Point2(data[0], data[1])

    override fun equals(other: Any?): Boolean = other is Point2 && data.contentEquals(other.data)

    override fun hashCode(): Int = data.contentHashCode()

    override fun toString(): String = "(${data[0]}, ${data[1]})"

    companion object {
        /** The point [length] along the x axis. */
        @JvmStatic
        fun xAxis(length: Float) = Point2(length, 0f)

        /** A point spread evenly over the disc of [radius] around the origin. */
        @JvmStatic
        fun randomInRadius(radius: Float): Point2 {
            val r = radius * sqrt(Random.nextFloat())
            val a = Random.nextFloat() * 2 * Math.PI
            return Point2((r * cos(a)).toFloat(), (r * sin(a)).toFloat())
        }
    }
}

