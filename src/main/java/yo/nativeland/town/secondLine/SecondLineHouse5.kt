/*
 * A second-row house that spawns fire smoke once when constructed, then creates two createRoom2
 * windows, w1 and w2, on each room reset.
 */
package yo.nativeland.town.secondLine

import yo.lib.mp.gl.landscape.parts.FireSmokePart
import yo.nativeland.shared.town.house.HouseRoot

class SecondLineHouse5(path:String, scale:Float): HouseRoot(path, scale) {

    init {
        FireSmokePart.spawn(this, 37f, 4f, 310f)
    }

    protected override fun onRoomsReset() {
        val factory = factory
        factory.createRoom2("w1")
        factory.createRoom2("w2")
    }
}
