/*
 * Whenever rooms are reset, creates three rooms, w1 to w3, through the house factory's
 * createRoom2.
 */
package yo.nativeland.americana.secondLine

import yo.nativeland.shared.town.house.HouseRoot

class AntiquesHouse(path: String, zoom: Float) : HouseRoot(path, zoom) {
    override fun onRoomsReset() {
        val factory = factory
        factory.createRoom2("w1")
        factory.createRoom2("w2")
        factory.createRoom2("w3")
    }
}
