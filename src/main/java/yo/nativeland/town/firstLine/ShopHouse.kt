/*
 * Defines a house that builds seven factory rooms on each room reset. It also builds a room named
 * "shop" with fixed hours of 9 to 23, night window w8 and a 4-wide mode-1 door.
 */
package yo.nativeland.town.firstLine

import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.parts.house.NightWindowPart
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class ShopHouse(path: String, ordinal: Float) : HouseRoot(path, ordinal) {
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

        val room = Room(this, 2)
        room.name = "shop"
        room.wakeTime = 9f
        room.sleepTime = 23f
        room.addChild(NightWindowPart(room, "w8"))
        val door = Door(room)
        door.nightSoundName = "door_open-01"
        door.daySoundName = "door_close-02"
        // The negative x puts the entry point left of the origin, for example -466 at a vector
        // scale of 2.
        door.enterScreenPoint = Point2(getVectorScale() * -233f, 1146 * getVectorScale())
        // Set here and in SmallHouse; the other houses leave the door width unchanged.
        door.doorWidth = 4
        door.mainDoorPart.maxAngle = 120f
        door.mainDoorPart.setMode(1)
        room.addChild(door)
        this.door = door
    }
}
