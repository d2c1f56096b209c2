/*
 * Places two Easter-egg actors from the context's egg hunt model on the ground layer when the part
 * is attached, at a fixed distance of 1000. Each egg gets a hard-coded position, scale, rotation
 * and distance.
 */
package yo.nativeland.classic

import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.eggHunt.EggHuntActor

class EggHuntLandscape : LandscapePart() {

    init {
        setDistance(1000f)
    }

    override fun doInit() {}

    override fun doAttach() {
        // The unchecked cast fails at attach time if ground_mc is not a DisplayObjectContainer.
        val ground = container.getChildByName("ground_mc") as DisplayObjectContainer
        val eggsModel = context.eggHuntModel
        val density = getVectorScale()
        val egg = eggsModel.getEgg(0)
        val eggActor = EggHuntActor(egg, view)
        eggActor.placeInContainer(ground, 478.4f, 663.65f)
        // The base scale 0.65 is multiplied by the vector scale, giving 1.3 at scale 2.
        eggActor.scale = 0.65f * density
        // This is a quarter turn in radians.
        eggActor.rotation = Math.PI.toFloat() / 2f
        eggActor.distanceMeters = 40f
        ground.addChild(eggActor)
        val egg2 = eggsModel.getEgg(1)
        val egg2Actor = EggHuntActor(egg2, view)
        egg2Actor.placeInContainer(ground, 580f, 620f)
        egg2Actor.scale = 0.65f * density
        egg2Actor.rotation = 0f
        egg2Actor.distanceMeters = 1000f
        ground.addChild(egg2Actor)
    }
}
