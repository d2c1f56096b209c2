package rs.lib.mp.color.gradient

import rs.lib.mp.color.ColorUtil
import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorPoint

/**
 * An [Interpolator] whose values are gradients (lists of [GradientStop]). Between two keys the
 * stops are paired by index (the shorter list repeats its last stop), so the result has as many
 * stops as the longer list; each pair blends its color, ratio and alpha. Each call returns new
 * stops, so callers may change them.
 */
open class GradientInterpolator(points: Array<InterpolatorPoint>) : Interpolator(points) {

    @Suppress("UNCHECKED_CAST")
    fun getGradient(x: Float): ArrayList<GradientStop> {
        val value = interpolate(x) as List<GradientStop>
        return value.mapTo(ArrayList()) { GradientStop(it.getColor(), it.getRatio(), it.getAlpha()) }
    }

    @Suppress("UNCHECKED_CAST")
    override fun mix(a: Any, b: Any, t: Float): Any {
        val ga = a as List<GradientStop>
        val gb = b as List<GradientStop>
        return (0 until maxOf(ga.size, gb.size)).map { i ->
            val sa = ga[minOf(i, ga.size - 1)]
            val sb = gb[minOf(i, gb.size - 1)]
            GradientStop(
                ColorUtil.interpolate(sa.getColor(), sb.getColor(), t),
                sa.getRatio() + (sb.getRatio() - sa.getRatio()) * t,
                sa.getAlpha() + (sb.getAlpha() - sa.getAlpha()) * t
            )
        }
    }
}
