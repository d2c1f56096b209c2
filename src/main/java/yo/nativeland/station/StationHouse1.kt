/*
 * Sets up the first station house: each room reset creates rooms w1 to w3 and hangs a door in w3
 * that uses the 02 sounds, opens up to 120 degrees and uses mode 2.
 */
package yo.nativeland.station

import rs.lib.mp.math.Point2
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class StationHouse1(path: String, scale: Float) : HouseRoot(path, scale) {
    lateinit var door: Door

    override fun onRoomsReset() {
        val roomBuilder = factory
        roomBuilder.createRoom("w1")
        roomBuilder.createRoom("w2")
        val room = roomBuilder.createRoom2("w3")
        door = Door(room)
        door.nightSoundName = "door_open-02"
        door.daySoundName = "door_close-02"
        // The entry point is given in artwork pixels multiplied by the house's scale, so a scale
        // of 0.5 gives (51, 576).
        door.enterScreenPoint = Point2(102 * this.scale, 1152 * this.scale)
        door.doorWidth = 8
        door.mainDoorPart.maxAngle = 120f
        door.mainDoorPart.setMode(2)
        room.addChild(door)
    }
}
