/*
 * Colours a beacon for the current sky. The required body gets the ground transform and an
 * optional snow layer the snow transform. The optional light is visible only at night, when it
 * takes the light transform.
 */
package yo.nativeland.airport

import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.gl.landscape.parts.GroundPart2

class Beacon(path: String, distance: Float) : GroundPart2(path, distance) {
    /**
     * The first beacon of a row (BeaconRow sets it); the egg hunt hides its egg in beacon1.
     */
    var isPrimary = false

    override fun applyGroundColor() {
        val sky = context.sky
        val view = distance
        val isNight = sky.isNight()
        val body = container.getChildByNameOrNull("body") ?: throw IllegalStateException("body is null")
        applyColorTransform(body, view, "ground")
        val snow = container.getChildByNameOrNull("snow")
        if (snow != null) {
            applyColorTransform(snow, view, "snow")
        }
        val obj = container.getChildByNameOrNull("light") as TextureBitmap?
        if (obj != null) {
            obj.isVisible = isNight
        }
        // At night, a beacon without a light child fails in checkNotNull.
        if (isNight) {
            applyColorTransform(checkNotNull(obj), view, "light")
        }
    }
}
