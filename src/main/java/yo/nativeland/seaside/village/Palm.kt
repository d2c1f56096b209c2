package yo.nativeland.seaside.village

import rs.lib.mp.gl.physics.PhysicsBody
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Pairs a physics body and leaf sway on one sprite; weight is random in [4, 5) so palms respond
 * differently.
 */
class Palm (private val sprite: DisplayObjectContainer) {
    val physics = PhysicsBody(sprite)

    init {
        physics.setName(sprite.name)
        physics.setWeight(4f + kotlin.random.Random.nextFloat())
        physics.setFriction(0.9f)
    }

    val sway = LeafSway(sprite)

    fun dispose() {
        physics.dispose()
        sway.dispose()
    }
}
