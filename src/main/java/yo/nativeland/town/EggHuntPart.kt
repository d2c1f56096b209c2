/*
 * When the part attaches, it places egg 6 from the context's egg hunt model into the "secondLine"
 * container, with a fixed position, a scale of 0.65 times the vector scale and a distance of 310
 * meters.
 */
package yo.nativeland.town

import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.eggHunt.EggHuntActor

class EggHuntPart : LandscapePart() {
    override fun onDispose() {
    }

    override fun doAttach() {
        val model = context.eggHuntModel
        val s = getVectorScale()
        val secondLine = container.getChildByName("secondLine") as DisplayObjectContainer
        val egg = model.getEgg(6)
        val actor = EggHuntActor(egg, view)
        actor.placeInContainer(secondLine, 975.5f, 396f)
        actor.scale = 0.65f * s
        actor.distanceMeters = 310f
        // Index 0 places the actor before the line's existing children.
        secondLine.addChildAt(actor, 0)
    }
}
