/*
 * Hangs egg 3 of the egg hunt model inside the beacon1 child, at 1020, 340 within it and at 0.6 of
 * this part's scale.
 */
package yo.nativeland.airport

import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.eggHunt.EggHuntActor

class BeaconEggHunt : LandscapePart() {

    override fun onDispose() {
    }

    override fun doInit() {
        val model = context.eggHuntModel
        val beacon = container.getChildByName("beacon1") as DisplayObjectContainer
        val egg = model.getEgg(3)
        val eggActor = EggHuntActor(egg, view)
        eggActor.placeInContainer(beacon, 1020f, 340f)
        eggActor.scale = this.scale * 0.6f
        eggActor.distanceMeters = 50f
        // Index 0 draws the egg beneath the beacon's other children.
        beacon.addChildAt(eggActor, 0)
    }
}
