package yo.nativeland.seaside.village

import rs.lib.mp.gl.physics.PhysicsObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Pairs a physics body and leaf sway on one sprite; mass is random in [4, 5) so palms respond
 * differently.
 */
class Palm (private val sprite: DisplayObjectContainer) {
    val physics = PhysicsObject(sprite)

    init {
        physics.setName(sprite.name)
        physics.setMass(4f + kotlin.random.Random.nextFloat())
        physics.setDamping(0.9f)
    }

    val sway = LeafSway(sprite)

    fun dispose() {
        physics.dispose()
        sway.dispose()
    }
}
