/*
 * Tilts a house with the wind of its oriental landscape and passes each wind change on to its
 * lanterns. Attach computes the tilt and subscribes to the wind model's change event, and detach
 * unsubscribes. On each event the tilt is recomputed before the lanterns update, so the lanterns,
 * which read the house's tilt, see the new value.
 */
package yo.nativeland.oriental.house

import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.physics.PhysicsUtils
import yo.lib.gl.landscape.oriental.OrientalLandscape
import yo.lib.mp.gl.landscape.core.LandscapePart

class House: LandscapePart("house_mc") {
    var tilt = 0f
        private set

    init {
        add(Lantern("lantern1_mc"))
    }

    private val listener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateTilt()
            for (child in children.toList()) {
                if (child is Lantern) {
                    child.updateWind()
                }
            }
        }
    }

    private fun computeTilt(): Float {
        var wind = (landscape as OrientalLandscape).windModel.speed
        // Wind is clamped to plus or minus 8, so a speed of 12 becomes 8 and -10 becomes -8.
        if (kotlin.math.abs(wind) > 8) {
            wind = if (wind > 0) 8f else -8f
        }
        return PhysicsUtils.computeWindForce(wind, 3f)
    }

    private fun updateTilt() {
        tilt = computeTilt()
    }

    override fun doInit() {
    }

    override fun doAttach() {
        updateTilt()
        (landscape as OrientalLandscape).windModel.changeEvent.add(listener)
    }

    override fun doDetach() {
        (landscape as OrientalLandscape).windModel.changeEvent.remove(listener)
    }

    companion object
}
