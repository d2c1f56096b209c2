/*
 * Places egg 5 of the egg hunt model as an actor inside the windMill child container, at 440,
 * 463.5, scaled to 0.65 of the part scale and set at distance 200 meters.
 */
package yo.nativeland.valley

import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.eggHunt.EggHuntActor

class EggHunt: LandscapePart() {
    override fun onDispose() {
    }

    override fun doInit() {
        val eggHuntModel = this.context.eggHuntModel
        val scale = this.scale
        val windMillPart = this.container.getChildByName("windMill") as DisplayObjectContainer
        val egg = eggHuntModel.getEgg(5)
        var actor = EggHuntActor(egg, this.view)
        actor.placeInContainer(windMillPart, 440f, 463.5f)
        actor.scale = scale * 0.65f
        actor.distanceMeters = 200f
        windMillPart.addChild(actor)
    }
}
