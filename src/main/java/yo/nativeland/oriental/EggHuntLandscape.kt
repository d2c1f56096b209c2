/*
 * Places one egg-hunt actor, egg 4 of the model, on the right water stones clip. It is positioned
 * at a fixed point and scaled to 0.95 of the vector scale.
 */
package yo.nativeland.oriental

import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.eggHunt.EggHuntActor

class EggHuntLandscape : LandscapePart() {
    override fun doAttach() {
        val model = landscapeContext.eggHuntModel
        val scale = vectorScale
        // The cast throws ClassCastException if the named child is not a container.
        val container = container.getChildByName("rightWaterStones_mc") as DisplayObjectContainer
        val egg = model.getEgg(4)

        val eggActor = EggHuntActor(egg, landscapeView)
        eggActor.placeInContainer(container, 482f, 865.95f)
        eggActor.scale = scale * 0.95f
        eggActor.distanceMeters = 200f
        container.addChild(eggActor)
    }

    override fun doInit() {
        // intentionally empty
    }
}
