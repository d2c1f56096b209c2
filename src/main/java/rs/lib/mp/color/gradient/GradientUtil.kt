package rs.lib.mp.color.gradient

import rs.lib.mp.color.Color2
import rs.lib.mp.color.ColorUtil

object GradientUtil {

    /**
     * The color and alpha of [points] (in ascending ratio) at [ratio], written into [reuse] or a
     * new [Color2]: the end stops hold outside their range, and between two stops the color and
     * alpha are blended linearly. Null for an empty gradient.
     */
    @JvmStatic
    fun getColorAt(points: List<GradientStop>, ratio: Float, reuse: Color2? = null): Color2? {
        if (points.isEmpty()) return null
        val result = reuse ?: Color2()
        val last = points[points.size - 1]
        var i = 0
        while (i < points.size && points[i].getRatio() < ratio) i++
        if (i == 0 || i == points.size) {
            val p = if (i == 0) points[0] else last
            result.color = p.getColor()
            result.alpha = p.getAlpha()
            return result
        }
        val p0 = points[i - 1]
        val p1 = points[i]
        val span = p1.getRatio() - p0.getRatio()
        val t = if (span == 0f) 1f else (ratio - p0.getRatio()) / span
        result.color = ColorUtil.interpolate(p0.getColor(), p1.getColor(), t)
        result.alpha = p0.getAlpha() + (p1.getAlpha() - p0.getAlpha()) * t
        return result
    }
}
