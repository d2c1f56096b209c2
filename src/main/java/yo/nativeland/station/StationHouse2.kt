/*
 * Sets up the second station house: each room reset creates w1 and w2 and hangs a door in w2 with
 * the 01 sounds, a 180 degree swing and mode 1.
 */
package yo.nativeland.station

import rs.lib.mp.math.Point2
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class StationHouse2(path: String, scale: Float) : HouseRoot(path, scale) {
    lateinit var door: Door

    override fun onRoomsReset() {
        val roomBuilder = factory
        roomBuilder.createRoom("w1")
        val room = roomBuilder.createRoom2("w2")
        door = Door(room)
        door.nightSoundName = "door_open-01"
        door.daySoundName = "door_close-01"
        // The entry point is in artwork pixels times scale; with scale 2 it becomes (472, 2312).
        door.enterScreenPoint = Point2(236 * this.scale, 1156 * this.scale)
        door.doorWidth = 8
        door.mainDoorPart.maxAngle = 180f
        door.mainDoorPart.setMode(1)
        room.addChild(door)
    }
}
