/*
 * Sets up the seventh station house: each room reset creates w1 and w2 and hangs a door in w2 with
 * the 02 sounds, a 120 degree swing and mode 2.
 */
package yo.nativeland.station

import rs.lib.mp.math.Point2
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class StationHouse7(path: String, scale: Float) : HouseRoot(path, scale) {
    lateinit var door: Door

    override fun onRoomsReset() {
        val roomBuilder = factory
        roomBuilder.createRoom2("w1")
        val room = roomBuilder.createRoom("w2")
        door = Door(room)
        door.nightSoundName = "door_open-02"
        door.daySoundName = "door_close-02"
        // The entry point is in artwork pixels times scale; with scale 0.5 it is (609.5, 578.5).
        door.enterScreenPoint = Point2(1219 * this.scale, 1157 * this.scale)
        door.doorWidth = 8
        door.mainDoorPart.maxAngle = 120f
        door.mainDoorPart.setMode(2)
        room.addChild(door)
    }
}
