/*
 * A church building whose init spawns fire smoke once per instance, and whose onRoomsReset builds
 * windows w1 to w3 through createRoom.
 */
package yo.nativeland.town.secondLine

import yo.lib.mp.gl.landscape.parts.FireSmokePart
import yo.nativeland.shared.town.house.HouseRoot

class ChurchHouse(path:String, scale:Float): HouseRoot(path, scale) {

    init {
        FireSmokePart.spawn(this, 57f, 98f, 310f)
    }
    protected override fun onRoomsReset() {
        val factory = factory
        factory.createRoom("w1")
        factory.createRoom("w2")
        factory.createRoom("w3")
    }
}
