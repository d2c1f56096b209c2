/*
 * Supplies the mist overlay for the sky as a two-stop gradient of color and alpha, built lazily
 * from the landscape fog color at two distances. It answers color queries along the sky height.
 * After invalidate(), the stops are rebuilt on the next request, and invalidate also flags mist on
 * the owning SkyModel's pending change so its listeners hear of it. Air or all-changed context
 * events trigger invalidate, and release() detaches that listener.
 */
package yo.lib.mp.gl.landscape.sky.model

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.color.Color2
import rs.lib.mp.color.gradient.GradientStop
import rs.lib.mp.color.gradient.GradientUtil
import yo.lib.mp.gl.landscape.context.ContextDelta

class SkyMistCover(
    private val skyModel: SkyModel,
) {
    private val tempColor = Color2()

    private val contextListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as ContextDelta
            if (delta.allChanged || delta.airChanged) {
                invalidate()
            }
        }
    }

    private var gradientInitialized = false

    /**
     * These placeholders have alpha 0 until the first getGradientPoints call replaces them. Ratios
     * 0 and 255 span the whole gradient range.
     */
    private val gradientPoints: ArrayList<GradientStop> = arrayListOf(
        GradientStop(0x00FFFFFF, 0.0f, 0.0f),
        GradientStop(0x00FFFFFF, 255.0f, 0.0f)
    )

    init {
        skyModel.landscapeContext.changeEvent.listen(contextListener)
    }

    private val isEnabled: Boolean get() {
        return true
    }

    fun release() {
        skyModel.landscapeContext.changeEvent.removeListener(contextListener)
    }

    fun getAlphaColor(ratio: Float, reuse: Color2?): Color2 {
        return getAlphaColorClamped(ratio, reuse) ?: error("Required value was null.")
    }

    /**
     * Maps a y position into the 0..255 gradient range, clamping to 0..height first. For example,
     * with height 400, ratio 100 becomes 0.25 and then 63.75. It returns null only when the
     * gradient is disabled.
     */
    fun getAlphaColorClamped(ratio: Float, reuse: Color2?): Color2? {
        var clampedRatio = ratio
        val height = skyModel.height
        if (clampedRatio < 0.0f) {
            clampedRatio = 0.0f
        } else if (clampedRatio > height) {
            clampedRatio = height
        }
        val normalizedRatio = clampedRatio / height
        return getAlphaColorForRatio(255f * normalizedRatio, reuse)
    }

    private fun getAlphaColorForRatio(ratio: Float, reuse: Color2?): Color2? {
        val points = getGradientPoints() ?: return null
        val result = GradientUtil.getColorAt(points, ratio, reuse)
        // When the lookup fails, it logs and falls back to a color with alpha 0 instead of
        // returning null.
        if (result == null) {
            severe("SkyMistCover.getAlphaColorForRatio(), alpha-gradient point not found, ratio=$ratio, gradient array...\n$points")
            return Color2(0x00FFFFFF, 0f)
        }
        return result
    }

    fun getGradientPoints(): ArrayList<GradientStop>? {
        if (!isEnabled) {
            return null
        }
        if (!gradientInitialized) {
            gradientInitialized = true
            val points = gradientPoints
            val fog = skyModel.landscapeContext.fog
            // The near stop (ratio 0) takes the fog color at distance 2000, and the far stop
            // (ratio 255) takes it at 7000. tempColor is refilled for the second read, so the
            // first stop copies its values out before that.
            val fogFar = 2000f
            val fogColor = tempColor
            fog.fillFogColor(fogFar, fogColor)
            points[0] = GradientStop(fogColor.color, 0f, fogColor.alpha)
            fog.fillFogColor(7000f, fogColor)
            points[1] = GradientStop(fogColor.color, 255f, fogColor.alpha)
        }
        return gradientPoints
    }

    fun invalidate() {
        gradientInitialized = false
        skyModel.markSunDirty()
    }
}
