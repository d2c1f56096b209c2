/*
 * A second-row house that spawns fire smoke once in init, not per reset; on reset, w1 and w2 use
 * createRoom and w3 uses createRoom2.
 */
package yo.nativeland.town.secondLine

import yo.lib.mp.gl.landscape.parts.FireSmokePart
import yo.nativeland.shared.town.house.HouseRoot

class SecondLineHouse2(path:String, scale:Float): HouseRoot(path, scale) {

    init {
        FireSmokePart.spawn(this, 85f, 10f, 310f)
    }
    protected override fun onRoomsReset() {
        val factory = this.factory
        factory.createRoom("w1")
        factory.createRoom("w2")
        factory.createRoom2("w3")
    }
}
