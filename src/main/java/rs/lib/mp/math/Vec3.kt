package rs.lib.mp.math

import kotlin.math.sqrt

/** Three floats: a 3D vector, or the r, g, b channels of a color in 0..1. */
class Vec3(val data: FloatArray) {

    constructor(x: Float, y: Float, z: Float) : this(floatArrayOf(x, y, z))
    constructor(value: Float) : this(value, value, value)

    /** The channels of an 0xRRGGBB color, each in 0..1. */
    constructor(color: Int) : this(
        (color shr 16 and 0xff) / 255f,
        (color shr 8 and 0xff) / 255f,
        (color and 0xff) / 255f
    )

    val values: FloatArray get() = data
    val v: FloatArray get() = data
    fun values(): FloatArray = data

    var x: Float
        get() = data[0]
        set(value) { data[0] = value }
    var y: Float
        get() = data[1]
        set(value) { data[1] = value }
    var z: Float
        get() = data[2]
        set(value) { data[2] = value }

    operator fun plus(o: Vec3) = Vec3(data[0] + o.data[0], data[1] + o.data[1], data[2] + o.data[2])
    operator fun minus(o: Vec3) = Vec3(data[0] - o.data[0], data[1] - o.data[1], data[2] - o.data[2])
    operator fun times(k: Float) = Vec3(data[0] * k, data[1] * k, data[2] * k)

    fun copy() = Vec3(data[0], data[1], data[2])

    fun length(): Float = sqrt(dot(this))
    val length: Float get() = length()

    fun dot(o: Vec3): Float = data[0] * o.data[0] + data[1] * o.data[1] + data[2] * o.data[2]

    /** Scales this vector to length 1 in place (a zero vector stays zero) and returns it. */
    fun normalize(): Vec3 {
        val len = length()
        if (len > 0f) {
            data[0] /= len
            data[1] /= len
            data[2] /= len
        }
        return this
    }

    override fun toString(): String = "(${data[0]}, ${data[1]}, ${data[2]})"
}
