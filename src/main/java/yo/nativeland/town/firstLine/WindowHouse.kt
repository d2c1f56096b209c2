/*
 * Defines a house that spawns a FireSmokePart at construction and rebuilds its rooms on each
 * reset. It makes rooms w1 to w4 through three factory methods, plus a default room with windows
 * w5 and w6, where w6 gets WindowActors. It then makes rooms w7 and w8, and a door room whose
 * random wake and sleep times come from the two ranges.
 */
package yo.nativeland.town.firstLine

import rs.core.FloatRange
import rs.core.random.RandomUtils
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.parts.FireSmokePart
import yo.lib.mp.gl.landscape.parts.house.NightWindowPart
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot
import yo.nativeland.shared.town.house.window.WindowActors

class WindowHouse(path: String, ordinal: Float) : HouseRoot(path, ordinal) {
    lateinit var door: Door

    companion object {
        /**
         * Despite their names, these ranges supply a wake time of 10.5 to 11 and a raw sleep time
         * of 23 to 25.
         */
        private val widthRange = FloatRange(10.5f, 11f)
        private val heightRange = FloatRange(23f, 25f)
    }

    init {
        FireSmokePart.spawn(this, 71f, 14f,
            225f
        )
    }

    override fun onRoomsReset() {
        val factory = factory

        factory.createRoom("w1")
        factory.createRoom("w2")
        factory.createRoom("w3")
        // Only w4 is made with createNamedRoom.
        factory.createNamedRoom("w4")
        val baseRoom = factory.createDefaultRoom()
        factory.createWindow(baseRoom, "w5")
        val w6 = factory.createWindow(baseRoom,"w6")
        // The WindowActors instance is built for window w6 and is not kept in a field.
        WindowActors(w6)
        factory.createRoom2("w7")
        factory.createRoom2("w8")

        val room = Room(this, 2)
        room.wakeTime = RandomUtils.randomFloat(widthRange)
        // The modulo wraps the sleep time into 0 to 24: a draw of 24.6 becomes 0.6, while 23.4
        // stays 23.4.
        room.sleepTime = RandomUtils.randomFloat(heightRange) % 24f
        // This room carries three night windows, w9 to w11, and the door.
        room.addChild(NightWindowPart(room, "w9"))
        room.addChild(NightWindowPart(room, "w10"))
        room.addChild(NightWindowPart(room, "w11"))
        val door = Door(room)
        door.nightSoundName = "door_open-01"
        door.daySoundName = "door_close-01"
        door.enterScreenPoint = Point2(813 * getVectorScale(), 1147 * getVectorScale())
        door.mainDoorPart.maxAngle = 120f
        door.mainDoorPart.setMode(2)
        room.addChild(door)
        this.door = door
    }
}
