/*
 * Sets up a house root at 310 with a clock landscape part, and on each room reset creates rooms w1
 * and w2 plus named rooms w3 to w5.
 */
package yo.nativeland.town.townHall

import yo.nativeland.shared.town.clock.ClockLandscapePart
import yo.nativeland.shared.town.house.HouseRoot

class TownHall(path: String): HouseRoot(path, 310f) {

    init {
        add(ClockLandscapePart("clock", 310f))
    }

    override fun onRoomsReset() {
        val factory = this.factory
        factory.createRoom("w1")
        factory.createRoom("w2")
        factory.createNamedRoom("w3")
        factory.createNamedRoom("w4")
        factory.createNamedRoom("w5")
    }
}
