/*
 * Tints a lantern's body_mc for distance 200 and shows its light_mc, tinted as "light", only while
 * the sky is dark. It redraws on start and on full or light context changes.
 */
package yo.nativeland.seaside.village

import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class Lantern(name: String?) : LandscapePart(name) {
    private fun updateLamp() {
        val context = context
        val nightTimeOn = context.sky.isDark

        val mc = container
        val bodyMc = mc.getChildByName("body_mc")
        val lightMc = mc.getChildByName("light_mc")

        applyColorTransform(bodyMc, 200f, "ground")
        // In daylight the light is hidden, not just left untinted.
        lightMc.isVisible = nightTimeOn
        if (nightTimeOn) {
            applyColorTransform(lightMc, 200f, "light")
        }
    }

    override fun onDispose() {
    }

    override fun doContextChange(delta: ContextDelta) {
        if (!delta.allChanged && !delta.lightChanged) {
            return
        }
        updateLamp()
    }

    override fun doStart() {
        updateLamp()
    }
}
