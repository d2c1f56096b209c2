/*
 * Creates eight factory rooms, w1 to w8, then attaches handler window w9 and the door to room w8.
 * The door's enter point (1025, 1049) is scaled by getVectorScale(), so at scale 2 it becomes
 * (2050, 2098).
 */
package yo.nativeland.americana.secondLine

import rs.lib.mp.math.Point2
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class SecondLineHouse2(path: String, pos: Float) : HouseRoot(path, pos) {

    /**
     * Assigned on each room reset, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var door: Door

    override fun onRoomsReset() {
        val factory = factory
        factory.createRoom2("w1")
        factory.createRoom2("w2")
        factory.createRoom2("w3")
        factory.createRoom2("w4")
        factory.createRoom2("w5")
        factory.createRoom2("w6")
        factory.createRoom2("w7")
        var room = factory.createRoom2("w8")
        factory.createWindowWithHandler(room, "w9")
        val door = Door(room)
        this.door = door
        door.nightSoundName = "door_open-03"
        door.daySoundName = "door_close-01"
        door.enterScreenPoint = Point2(1025 * getVectorScale(), 1049 * getVectorScale())
        door.doorWidth = 4
        door.mainDoorPart.maxAngle = 120f
        door.mainDoorPart.setMode(2)
        room.addChild(door)
    }
}
