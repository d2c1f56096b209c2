/*
 * Groups the lanterns named lantern followed by firstIndex up to firstIndex plus count minus one,
 * and supplies them with one shared wind force. While attached it listens to the wind model, and
 * on each change it recomputes the force and tells every Lantern child to pass it to its lamps.
 */
package yo.nativeland.shared.town.lantern

import kotlin.math.abs
import rs.lib.mp.gl.physics.PhysicsUtils
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.wind.DynamicWindModel

class Lanterns(
    firstIndex: Int,
    count: Int,
    scale: Float,
    private val windModel: DynamicWindModel
) : LandscapePart() {
    private var speed = 0f

    init {
        setScale(scale)
        for (index in firstIndex until firstIndex + count) {
            add(Lantern(scale, "lantern$index"))
        }
    }

    override fun doAttach() {
        speed = computeWindSpeed()
        windModel.changeEvent.add(::onWindSpeedChange)
    }

    override fun doDetach() {
        windModel.changeEvent.remove(::onWindSpeedChange)
    }

    fun getLantern(index: Int): Lantern {
        return children[index] as Lantern
    }

    fun getWindSpeed(): Float = speed

    private fun onWindSpeedChange(event: Any?) {
        speed = computeWindSpeed()
        for (part in children) {
            if (part is Lantern) {
                part.updateWind()
            }
        }
    }

    /**
     * Clamps the speed to the range -8 to 8, so 12 becomes 8 and -3 stays -3, then converts it to
     * a force with a second argument of 3.
     */
    private fun computeWindSpeed(): Float {
        var source = windModel.speed
        // Clamp the wind speed to +-8 before turning it into a force
        if (abs(source) > 8f) {
            source = if (source > 0f) 8f else -8f
        }
        return PhysicsUtils.computeWindForce(source, 3f)
    }
}
