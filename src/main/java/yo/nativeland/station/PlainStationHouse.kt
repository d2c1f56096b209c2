/*
 * A HouseRoot whose room reset hook does no work at all.
 */
package yo.nativeland.station

import yo.nativeland.shared.town.house.HouseRoot

class PlainStationHouse(path: String, scale: Float) : HouseRoot(path, scale) {

    override fun onRoomsReset() {
        // do nothing
    }
}
