/*
 * A second-row house whose room reset creates three windows, w1 to w3, each through the factory's
 * createRoom2.
 */
package yo.nativeland.town.secondLine

import yo.nativeland.shared.town.house.HouseRoot

class SecondLineHouse0(path:String, scale:Float): HouseRoot(path, scale) {

    protected override fun onRoomsReset() {
        val factory = factory
        factory.createRoom2("w1")
        factory.createRoom2("w2")
        factory.createRoom2("w3")

    }
}
