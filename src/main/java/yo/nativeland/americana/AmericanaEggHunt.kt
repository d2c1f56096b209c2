/*
 * Adds two egg-hunt actors, for eggs 11 and 12 of the context's egg-hunt model, to the landscape's
 * streetLife and secondLine containers. Each actor is inserted at the child index of a named
 * sibling, "shadow" or "second_line_house_2", which moves that sibling up one place in the child
 * list. Both use scale 0.65 times vectorScale and a distance of 245.
 */
package yo.nativeland.americana

import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.eggHunt.EggHuntActor
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel

class AmericanaEggHunt: LandscapePart() {

    override fun doDetach() {
    }

    override fun doInit() {
        val eggHuntModel: EggHuntModel = context.eggHuntModel
        val uiScale: Float = vectorScale
        var o: rs.lib.mp.pixi.DisplayObject? = container.getChildByName("streetLife")
        val streetLife = o as DisplayObjectContainer

        o = streetLife.getChildByNameOrNull("shadow")
        // The actor is inserted at this index, so it comes just before the shadow child in the
        // child list.
        var i: Int = streetLife.children.indexOf(o)
        val shadow = EggHuntActor(eggHuntModel.getEgg(11), landscapeView)

        shadow.placeInContainer(streetLife, 870.35f, 578.69995f)
        // E.g. vectorScale 2 gives an actor scale of 1.3.
        shadow.scale = 0.65f * uiScale
        // Rotates the actor by minus a quarter turn, -π/2 radians.
        shadow.rotation = - (Math.PI / 2).toFloat()

        shadow.distanceMeters = 245f
        streetLife.addChildAt(shadow, i)

        o = container.getChildByName("secondLine")
        val secondLine = o as DisplayObjectContainer

        o = secondLine.getChildByNameOrNull("second_line_house_2")
        i = secondLine.children.indexOf(o)
        val tower = EggHuntActor(eggHuntModel.getEgg(12), landscapeView)
        tower.name = "egg2"
        tower.placeInContainer(secondLine, 685.15f, 426.40002f)
        tower.scale = 0.65f * uiScale
        tower.distanceMeters = 245f
        secondLine.addChildAt(tower, i)
    }
}
