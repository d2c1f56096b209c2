/*
 * Collapses the sky gradient table from SkyGradientColors into one interpolator point per key.
 * Each key's stop list is cast to GradientStop, and only the color of its final stop is kept.
 */
package yo.lib.mp.gl.landscape.sky.model

import rs.lib.mp.color.gradient.GradientStop
import rs.lib.mp.interpolator.InterpolatorPoint

internal object GradientConverter {
    private val gradientSource = SkyGradientColors()

    /**
     * Builds one interpolator point per gradient key, valued with the color of the key's last control point.
     */
    @Suppress("UNCHECKED_CAST")
    fun buildInterpolatorPoints(): Array<InterpolatorPoint> {
        val gradientSource = gradientSource
        val ratios = gradientSource.getKeys()
        val colors = gradientSource.getValues()
        val rw = ratios.size
        val list = mutableListOf<InterpolatorPoint>()
        for (i in 0 until rw) {
            val ratio = ratios[i]
            val controlPoints = colors[i] as ArrayList<GradientStop>
            // Each key's stop list must hold at least one stop, because an empty list makes this
            // index -1 and throws.
            val lastPoint = controlPoints[controlPoints.size - 1]
            val color = lastPoint.getColor()
            list.add(InterpolatorPoint(ratio, color))
        }
        return list.toTypedArray()
    }
}
