/*
 * Colours a lantern for the sky at init and on light or full context changes. The body takes the
 * distance colour transform. The light, if present, is visible only at night and then takes the
 * light transform.
 */
package yo.nativeland.airport

import rs.core.severe
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Lantern part with a light that is shown at night.
 */
class Lantern(distance: Float, path: String) : LandscapePart(path) {

    init {
        // Distance is set at construction, so it is in place before doInit colours the body.
        super.setDistance(distance)
    }

    override fun doInit() {
        updateLantern()
    }

    override fun onDispose() {
    }


    override fun doContextChange(delta: ContextDelta) {
        if (!delta.allChanged && !delta.lightChanged) return

        updateLantern()
    }

    private fun updateLantern() {
        val sky = context.sky
        val obj = container.getChildByNameOrNull("light_mc")
        val body = container.getChildByNameOrNull("body_mc")
        if (body == null) {
            severe("Lantern body missing, path=$name")
            // Without a body nothing is coloured, not even the light.
            return
        }
        applyColorTransform(body, distance)
        if (obj != null) {
            val isNight = sky.isNight()
            obj.isVisible = isNight
            if (isNight) {
                applyColorTransform(obj, distance, "light")
            }
        }
    }
}
