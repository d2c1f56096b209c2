/*
 * Drives one tappable part of the airport scene. It tints the body and any snow layer, shows the
 * lights_mc layer with a light tint only at night, and forwards taps on its container to the
 * controller from getRunawayController.
 */
package yo.nativeland.airport.city

import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.nativeland.airport.AirportLandscape

class TvTowerLandscape(path: String) : LandscapePart(path) {
    private val clickHandler = TapListener()

    init {
        setDistance(1500f)
    }

    private fun updateTowerLights() {
        val night = getContext().sky.isNight()
        // getChildByName is used here, so lights_mc is required, while body_mc and snow_mc are
        // looked up as optional.
        val lightsMc = getContainer().getChildByName("lights_mc")
        applyColorTransform(getContainer().getChildByNameOrNull("body_mc"), 1500f)
        val snow = getContainer().getChildByNameOrNull("snow_mc")
        if (snow != null) {
            applyColorTransform(snow, 1500f, "snow")
        }
        lightsMc.isVisible = night
        // By day the hidden lights skip their tint.
        if (!night) return
        applyColorTransform(lightsMc, 200f, "light")
    }

    override fun onDispose() {
        // Detaches the tap listener from the container.
        clickHandler.detach()
    }

    override fun doContextChange(delta: ContextDelta) {
        if (delta.allChanged || delta.lightChanged) {
            updateTowerLights()
        }
    }

    override fun doInit() {
        updateTowerLights()
        // The container is made interactive before the tap listener attaches.
        getContainer().isInteractive = true
        clickHandler.attach(getContainer(), tapHandler)
    }

    private val tapHandler: TapListener.TapHandler = object : TapListener.TapHandler() {
        override fun onTap(e: TouchEvent) {
            val landscape = getLandscape() as AirportLandscape
            // Only the "tvTower_mc" path counts as a tower tap, which brings a plane in to land.
            // Any other path is a city building tap, which sends one off.
            if (this@TvTowerLandscape.name == "tvTower_mc") {
                landscape.getRunawayController().startLanding()
            } else {
                landscape.getRunawayController().startTakeoff()
            }
        }
    }

    companion object {
    }
}
