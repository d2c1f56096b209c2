/*
 * A second-row house whose reset creates w0 through createRoom and four further windows, w1 to w4,
 * through createRoom2.
 */
package yo.nativeland.town.secondLine

import yo.nativeland.shared.town.house.HouseRoot

class SecondLineHouse6(path:String, scale:Float): HouseRoot(path, scale) {

    protected override fun onRoomsReset() {
        val factory = factory
        factory.createRoom("w0")
        factory.createRoom2("w1")
        factory.createRoom2("w2")
        factory.createRoom2("w3")
        factory.createRoom2("w4")
    }
}
