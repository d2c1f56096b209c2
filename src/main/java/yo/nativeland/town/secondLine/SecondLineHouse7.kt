/*
 * A second-row house whose room reset asks the factory for three createRoom2 windows, w1, w2 and
 * w3.
 */
package yo.nativeland.town.secondLine

import yo.nativeland.shared.town.house.HouseRoot

class SecondLineHouse7(path:String, scale:Float): HouseRoot(path, scale) {

    protected override fun onRoomsReset() {
        val factory = factory
        factory.createRoom2("w1")
        factory.createRoom2("w2")
        factory.createRoom2("w3")
    }
}
