package yo.lib.gl.effect.sheep

import rs.lib.mp.gl.core.Projection2
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Sheep grazing in an area of a container. The factory makes each sheep; populate puts them at
 * random points of the area (vector units times vectorScale), standing on the ground (worldY 0)
 * at the depth that the projector gives their screen y.
 */
class SheepFlock(private val container: DisplayObjectContainer, val area: SheepArea) {
    interface ActorFactory {
        fun create(): Sheep?
    }

    private lateinit var actorFactory: ActorFactory
    private val sheep = ArrayList<Sheep>()
    var projector: Projection2? = null
    var vectorScale = 1f

    fun setActorFactory(value: ActorFactory) {
        actorFactory = value
    }

    fun populate(count: Int) {
        repeat(count) {
            val one = actorFactory.create() ?: return@repeat
            val point = area.randomPoint()
            one.projector = projector
            one.placeAt(point[0].toFloat() * vectorScale, point[1].toFloat() * vectorScale)
            container.addChild(one)
            sheep.add(one)
        }
    }

    fun dispose() {
        for (one in sheep) {
            container.removeChild(one)
            one.dispose()
        }
        sheep.clear()
    }
}
