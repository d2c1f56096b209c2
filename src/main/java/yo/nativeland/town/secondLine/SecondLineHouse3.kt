/*
 * A second-row house whose reset builds w0 through createRoom, followed by six createRoom2
 * windows, w1 to w6, in that order.
 */
package yo.nativeland.town.secondLine

import yo.nativeland.shared.town.house.HouseRoot

class SecondLineHouse3(path:String, scale:Float): HouseRoot(path, scale) {

    protected override fun onRoomsReset() {
        val factory = this.factory
        factory.createRoom("w0")
        factory.createRoom2("w1")
        factory.createRoom2("w2")
        factory.createRoom2("w3")
        factory.createRoom2("w4")
        factory.createRoom2("w5")
        factory.createRoom2("w6")
    }
}
