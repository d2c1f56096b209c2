/*
 * Declares no rooms, because its room reset creates nothing.
 */
package yo.nativeland.americana.secondLine

import yo.nativeland.shared.town.house.HouseRoot

class SecondLineHouse3(path: String, pos: Float) : HouseRoot(path, pos) {

    override fun onRoomsReset() {
    }
}
