package rs.lib.mp.math

import kotlin.math.cos
import kotlin.math.sin

/** Four floats: a vector, an rgba color in 0..1, or a 2x2 matrix. */
class Vec4(val data: FloatArray) {

    constructor(x: Float, y: Float, z: Float, w: Float) : this(floatArrayOf(x, y, z, w))
    constructor() : this(0f)
    constructor(value: Float) : this(value, value, value, value)
    constructor(xy: Point2, zw: Point2) : this(xy.data[0], xy.data[1], zw.data[0], zw.data[1])
    constructor(rgb: Vec3, alpha: Float) : this(rgb.data[0], rgb.data[1], rgb.data[2], alpha)

    val values: FloatArray get() = data
    val v: FloatArray get() = data
    fun values(): FloatArray = data

    operator fun get(i: Int): Float = data[i]

    fun copy() = Vec4(data.copyOf())

    override fun toString(): String = "(${data[0]}, ${data[1]}, ${data[2]}, ${data[3]})"

    companion object {
        /** The 2x2 rotation matrix (cos, -sin, sin, cos) of [angle] radians, row by row. */
        @JvmStatic
        fun createRotation(angle: Float): Vec4 {
            val c = cos(angle)
            val s = sin(angle)
            return Vec4(c, -s, s, c)
        }
    }
}
