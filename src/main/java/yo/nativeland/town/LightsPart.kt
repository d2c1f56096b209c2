/*
 * Tints a building at distance 1500. "body" gets the base transform and an optional "snow" child
 * gets the snow transform. The required "lights" child is shown only while the sky is dark, tinted
 * with the "light" transform. Colors are applied on attach and on all or light context changes.
 */
package yo.nativeland.town

import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayUtils
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class LightsPart(path: String?) : LandscapePart(path) {
    private val baseCt = ColorUtil.createColorTransform()
    private val lightCt = ColorUtil.createColorTransform()
    private val snowCt = ColorUtil.createColorTransform()

    init {
        // Distance 1500 is used for every color lookup in this part.
        setDistance(1500f)
    }

    override fun onDispose() {
    }

    override fun doContextChange(delta: ContextDelta) {
        if (delta.allChanged || delta.lightChanged) updateLights()
    }

    override fun doAttach() {
        updateLights()
    }

    private fun updateLights() {
        val lightsVisible = context.sky.isDark
        context.findColorTransform(baseCt, 1500f)
        context.findColorTransform(lightCt, 1500f, "light")
        // A missing "lights" child throws, so every asset used with this part must contain one.
        val lightsDo = container.getChildByNameOrNull("lights") ?: throw IllegalStateException("no lights")
        val body = container.getChildByNameOrNull("body")
        body?.let { DisplayUtils.setColorTransform(it, baseCt) }
        val snow = container.getChildByNameOrNull("snow")
        if (snow != null) {
            context.findColorTransform(snowCt, 1500f, "snow")
            DisplayUtils.setColorTransform(snow, snowCt)
        }
        lightsDo.isVisible = lightsVisible
        // Hidden lights keep their previous transform; a fresh one is applied when they show
        // again.
        if (!lightsVisible) return
        DisplayUtils.setColorTransform(lightsDo, lightCt)
    }

    companion object
}
