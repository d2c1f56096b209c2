/*
 * Defines a house that builds room w0 with createRoom and w1 to w6 with createRoom2 on each room
 * reset. It also builds a room named "shop" with fixed hours of 9 to 23, night window w7 and a
 * 4-wide mode-2 door.
 */
package yo.nativeland.town.firstLine

import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.parts.house.NightWindowPart
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class SmallHouse(path: String, ordinal: Float) : HouseRoot(path, ordinal) {
    lateinit var door: Door

    override fun onRoomsReset() {
        val factory = factory

        // Unlike w1 to w6, this room comes from createRoom rather than createRoom2.
        factory.createRoom("w0")
        factory.createRoom2("w1")
        factory.createRoom2("w2")
        factory.createRoom2("w3")
        factory.createRoom2("w4")
        factory.createRoom2("w5")
        factory.createRoom2("w6")

        val room = Room(this, 2)
        room.name = "shop"
        room.wakeTime = 9f
        room.sleepTime = 23f
        room.addChild(NightWindowPart(room, "w7"))
        val door = Door(room)
        door.nightSoundName = "door_open-03"
        door.daySoundName = "door_close-01"
        // At a vector scale of 2, the entry point is (188, 2282).
        door.enterScreenPoint = Point2(getVectorScale() * 94f, 1141 * getVectorScale())
        door.doorWidth = 4
        door.mainDoorPart.maxAngle = 120f
        door.mainDoorPart.setMode(2)
        room.addChild(door)
        this.door = door
    }
}
