/*
 * A room factory that makes default rooms and night window parts, attaching each new window as a
 * child of its room.
 */
package yo.nativeland.shared.town.house

import yo.lib.mp.gl.landscape.parts.house.HouseRooms
import yo.lib.mp.gl.landscape.parts.house.NightWindowPart
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.lib.mp.gl.landscape.parts.house.RoomFactory
import yo.nativeland.shared.town.house.window.WindowActors

class HouseElementFactory(house: HouseRooms) : RoomFactory(house) {
    /**
     * A plain window with no overlay.
     */
    fun createWindow(room: Room, name: String): NightWindowPart {
        return NightWindowPart(room, name).also {
            room.addChild(it)
        }
    }

    /**
     * A null name gives a bare room; a name is also used as the window name, and that window gets
     * a WindowActors overlay.
     */
    fun createRoom2(name: String? = null): Room {
        val room = this.createDefaultRoom()
        room.name = name
        name?.let {
            createWindowWithHandler(room, it)
        }
        return room
    }

    fun createWindowWithHandler(room: Room, windowName: String): NightWindowPart {
        return NightWindowPart(room, windowName).also {
            room.addChild(it)
            it.overlay = WindowActors(it)
        }
    }
}
