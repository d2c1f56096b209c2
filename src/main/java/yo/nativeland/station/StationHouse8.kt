/*
 * Sets up the eighth station house: each room reset creates six rooms and hangs a door with the 01
 * sounds, a 120 degree swing and mode 2 in w5.
 */
package yo.nativeland.station

import rs.lib.mp.math.Point2
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class StationHouse8(path: String, scale: Float) : HouseRoot(path, scale) {
    lateinit var door: Door

    override fun onRoomsReset() {
        val roomBuilder = factory
        roomBuilder.createRoom2("w1")
        roomBuilder.createRoom2("w2")
        roomBuilder.createRoom2("w3")
        roomBuilder.createRoom2("w4")
        val room = roomBuilder.createRoom2("w5")
        door = Door(room)
        door.nightSoundName = "door_open-01"
        door.daySoundName = "door_close-01"
        door.enterScreenPoint = Point2(1372 * this.scale, 1157 * this.scale)
        door.doorWidth = 8
        door.mainDoorPart.maxAngle = 120f
        door.mainDoorPart.setMode(2)
        room.addChild(door)
        // Room w6 is created after the door is attached, so it carries no door.
        roomBuilder.createRoom2("w6")
    }
}
