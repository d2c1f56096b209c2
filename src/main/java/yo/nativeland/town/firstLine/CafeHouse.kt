/*
 * Defines a house with a Balcony child. On each room reset it builds seven windowed rooms, w1 to
 * w7, through the factory, plus a café room. The café room has night window w8 and a door with its
 * own sounds, entry point and door mode, and both the room and the door are exposed for other
 * parts.
 */
package yo.nativeland.town.firstLine

import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.parts.house.NightWindowPart
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class CafeHouse(path: String, ordinal: Float) : HouseRoot(path, ordinal) {
    lateinit var door: Door
    lateinit var cafeRoom: Room
        private set
    private val balcony = Balcony()

    init {
        add(balcony)
    }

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
        cafeRoom = room
        room.wakeTime = 9f
        // A sleep time of 1 is less than the wake time of 9.
        room.sleepTime = 1f
        room.addChild(NightWindowPart(room, "w8"))
        val door = Door(room)
        door.nightSoundName = "door_open-02"
        door.daySoundName = "door_close-01"
        // The entry point is scaled like the artwork, for example (900, 2294) at a vector scale of
        // 2.
        door.enterScreenPoint = Point2(450 * getVectorScale(), 1147 * getVectorScale())
        door.mainDoorPart.maxAngle = 120f
        door.mainDoorPart.setMode(2)
        room.addChild(door)
        this.door = door
    }
}
