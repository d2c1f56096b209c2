package rs.lib.mp.color

import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorPoint

/** An [Interpolator] of 0xRRGGBB colors, blended channel by channel. */
open class ColorInterpolator(points: Array<InterpolatorPoint>) : Interpolator(points) {

    override fun interpolate(x: Float): Int = super.interpolate(x) as Int

    override fun mix(a: Any, b: Any, t: Float): Any = ColorUtil.interpolate(a as Int, b as Int, t)
}
