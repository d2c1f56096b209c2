/*
 * Abstract house-rooms base that creates one HouseElementFactory bound to itself on construction.
 */
package yo.nativeland.shared.town.house

import yo.lib.mp.gl.landscape.parts.house.HouseRooms

abstract class HouseRoot(path: String, scale: Float) : HouseRooms(path, scale) {
    fun getSelf() = this

    val factory: HouseElementFactory = HouseElementFactory(this)

}
