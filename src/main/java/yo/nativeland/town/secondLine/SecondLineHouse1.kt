/*
 * A second-row house that, on every room reset, asks the inherited factory for four createRoom2
 * windows, w1 through w4.
 */
package yo.nativeland.town.secondLine

import yo.nativeland.shared.town.house.HouseRoot

class SecondLineHouse1(path:String, scale:Float): HouseRoot(path, scale) {

    protected override fun onRoomsReset() {
        val factory = factory
        factory.createRoom2("w1")
        factory.createRoom2("w2")
        factory.createRoom2("w3")
        factory.createRoom2("w4")
    }


}
