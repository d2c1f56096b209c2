/*
 * A second-row house with eight windows: w0 is created through createRoom, and w1 through w7 are
 * all created through createRoom2 on each reset.
 */
package yo.nativeland.town.secondLine

import yo.nativeland.shared.town.house.HouseRoot

class SecondLineHouse11(path:String, scale:Float): HouseRoot(path, scale) {

    protected override fun onRoomsReset() {
        val factory = factory
        factory.createRoom("w0")
        factory.createRoom2("w1")
        factory.createRoom2("w2")
        factory.createRoom2("w3")
        factory.createRoom2("w4")
        factory.createRoom2("w5")
        factory.createRoom2("w6")
        factory.createRoom2("w7")
    }

}
