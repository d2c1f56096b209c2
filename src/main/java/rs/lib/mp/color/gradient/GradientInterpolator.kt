package rs.lib.mp.color.gradient

import rs.lib.mp.color.Color2
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorPoint

/**
 * An [Interpolator] whose values are gradients (lists of [GradientStop]). Between two keys the
 * result has a stop at every ratio of either gradient, colored by blending both gradients there.
 * Each call returns new stops, so callers may change them.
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
        val ratios = (ga.map { it.getRatio() } + gb.map { it.getRatio() }).distinct().sorted()
        val ca = Color2()
        val cb = Color2()
        return ratios.map { r ->
            GradientUtil.getColorAt(ga, r, ca)
            GradientUtil.getColorAt(gb, r, cb)
            GradientStop(
                ColorUtil.interpolate(ca.color, cb.color, t), r,
                ca.alpha + (cb.alpha - ca.alpha) * t
            )
        }
    }
}
