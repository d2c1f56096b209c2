/*
 * Sets up a doorless station house whose room reset creates only rooms w1 and w2.
 */
package yo.nativeland.station

import yo.nativeland.shared.town.house.HouseRoot

class StationHouse6(path: String, scale: Float) : HouseRoot(path, scale) {

    override fun onRoomsReset() {
        val roomBuilder = factory
        roomBuilder.createRoom("w1")
        roomBuilder.createRoom2("w2")
    }
}
