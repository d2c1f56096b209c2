package rs.lib.mp.interpolator

/**
 * Piecewise interpolation over keys in ascending order. Before the first key the first value
 * holds, after the last key the last one. Between two keys the values are mixed by [mix], linearly
 * for numbers.
 */
open class Interpolator(points: Array<InterpolatorPoint>) {

    private val keys = FloatArray(points.size) { points[it].key }
    private val values = Array(points.size) { points[it].value }

    fun getKeys(): FloatArray = keys

    fun getValues(): Array<Any> = values

    open fun interpolate(x: Float): Any {
        val n = keys.size
        if (x <= keys[0]) return values[0]
        if (x >= keys[n - 1]) return values[n - 1]
        var i = 1
        while (keys[i] < x) i++
        val k0 = keys[i - 1]
        val k1 = keys[i]
        if (k1 == k0) return values[i]
        return mix(values[i - 1], values[i], (x - k0) / (k1 - k0))
    }

    fun getValue(x: Float): Any = interpolate(x)

    fun evaluate(x: Float): Any = interpolate(x)

    protected open fun mix(a: Any, b: Any, t: Float): Any {
        val fa = (a as Number).toFloat()
        return fa + ((b as Number).toFloat() - fa) * t
    }
}

/** An [Interpolator] of Float values. */
open class FloatInterpolator(points: Array<InterpolatorPoint>) : Interpolator(points) {
    override fun interpolate(x: Float): Float = (super.interpolate(x) as Number).toFloat()
}

