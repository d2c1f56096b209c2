/*
 * Moves a boat sideways at speed times 20 and flips its sprite while it moves left.
 */
package yo.nativeland.seaside.sea

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject

class Boat(dob: DisplayObject): Actor(dob) {
    private var speed = 1.0f

    init {
        name = "boat"
    }

    private fun updateFlip() {
        vx = speed * 20
        setFlipX(vx < 0)
    }

    fun setSpeed(value: Float) {
        if (speed == value) return
        speed = value
        updateFlip()
    }
}
