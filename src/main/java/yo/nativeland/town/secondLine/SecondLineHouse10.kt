/*
 * A second-row house whose onRoomsReset creates three createRoom2 windows, w1 to w3, through the
 * inherited factory.
 */
package yo.nativeland.town.secondLine

import yo.nativeland.shared.town.house.HouseRoot

class SecondLineHouse10(path:String, scale:Float): HouseRoot(path, scale) {

    protected override fun onRoomsReset() {
        val factory = this.factory
        factory.createRoom2("w1")
        factory.createRoom2("w2")
        factory.createRoom2("w3")
    }
}
