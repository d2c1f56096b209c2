/*
 * Tints its display object with the context's light color transform and fades it by the brightness
 * of the sky color. The update reruns on a light change, on a full context change and on start.
 */
package yo.lib.mp.gl.landscape.parts

import rs.core.MathUtil
import rs.lib.mp.color.RgbColor
import rs.lib.mp.color.ColorConverter
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class TintPart(id: String, priority: Float) : LandscapePart(id) {
    private val tintColor = RgbColor()

    init {
        // The priority is stored as distance, which findColorTransform uses to pick the light
        // transform.
        distance = priority
    }

    override fun doAttach() {
    }

    private fun update() {
        val cx = context
        val displayObjectContainer = requireDob()
        val t = displayObjectContainer.requestColorTransform()
        cx.findColorTransform(t, distance, "light")
        displayObjectContainer.applyColorTransform()
        val c = cx.sky.color
        ColorConverter.toRgb(c, tintColor)
        val b = tintColor.brightness()

        // Alpha follows the brightness of the sky color
        val rt = 0.7f
        val wt = 0.4f
        var m = MathUtil.interpolate(b, rt, wt, 1f, 0f)
        // A factor of 1 gives alpha 0.72, and a factor of 0 gives alpha 0.
        m *= 0.72f
        displayObjectContainer.alpha = m
    }

    override fun doContextChange(delta: ContextDelta) {
        if (!delta.allChanged && !delta.lightChanged) return

        update()
    }

    override fun doStart() {
        update()
        (dob as DisplayObjectContainer).isInteractive = false
    }
}
