/*
 * Places egg 2 of the egg-hunt model as an actor at a fixed point inside frontLand_mc/ground_mc.
 * The actor is scaled to 0.65 of the part scale and inserted at index 0, so it draws behind the
 * other children of the ground.
 */
package yo.nativeland.seaside

import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.eggHunt.EggHuntActor
import yo.lib.mp.model.landscape.eggHunt.Egg

class EggHuntPart: LandscapePart() {
    override fun doInit() {
        val model = context.eggHuntModel
        var s = scale
        // Both casts fail unless frontLand_mc and its ground_mc child are containers.
        val container = (container.getChildByName("frontLand_mc") as DisplayObjectContainer).getChildByName("ground_mc") as DisplayObjectContainer

        val x = 663.7f
        val y = 451.34998f
        val egg: Egg = model.getEgg(2)
        val actor = EggHuntActor(egg, view)
        actor.placeInContainer(container, x, y)
        actor.scale = s * 0.65f
        actor.rotation = 0f

        val distanceMeters = 200f
        // The distance is set to 200 meters.
        actor.distanceMeters = distanceMeters

        container.addChildAt(actor, 0)
    }

    override fun doDetach() {
    }
}
