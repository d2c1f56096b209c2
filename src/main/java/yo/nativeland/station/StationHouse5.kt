/*
 * Sets up the fifth station house, with chimney smoke outside lite mode. Each room reset creates
 * four rooms, and the door goes into w2 with the 01 sounds, a 120 degree swing and mode 2.
 */
package yo.nativeland.station

import rs.core.CoreConfig
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.parts.FireSmokePart
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class StationHouse5(path: String, scale: Float) : HouseRoot(path, scale) {
    lateinit var door: Door

    init {
        if (!CoreConfig.isLiteMode) {
            FireSmokePart.spawn(this, 100f, 5f, scale)
        }
    }

    override fun onRoomsReset() {
        val roomBuilder = factory
        roomBuilder.createRoom2("w1")
        val room = roomBuilder.createRoom2("w2")
        door = Door(room)
        door.nightSoundName = "door_open-01"
        door.daySoundName = "door_close-01"
        door.enterScreenPoint = Point2(965 * this.scale, 1132 * this.scale)
        door.doorWidth = 8
        door.mainDoorPart.maxAngle = 120f
        door.mainDoorPart.setMode(2)
        room.addChild(door)
        // Rooms w3 and w4 are created after the door is attached to w2 and get no door of their
        // own.
        roomBuilder.createRoom2("w3")
        roomBuilder.createRoom("w4")
    }
}
