/*
 * Sets up the rooms of a house each time they are reset. It makes four factory rooms, one default
 * room carrying windows w5 and w6, a door room with night window w7, and a second room with night
 * windows w8 to w10. Both extra rooms get random wake and sleep times from the two ranges, so
 * every reset draws new times.
 */
package yo.nativeland.town.firstLine

import rs.core.FloatRange
import rs.core.random.RandomUtils
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.parts.house.NightWindowPart
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class RandomHouse(path: String, ordinal: Float) : HouseRoot(path, ordinal) {
    lateinit var door: Door

    companion object {
        /**
         * Despite their names, these ranges supply wake times (8.5 to 9.1) and sleep times (19 to
         * 19.5).
         */
        private val widthRange = FloatRange(8.5f, 9.1f)
        private val heightRange = FloatRange(19f, 19.5f)
    }

    override fun onRoomsReset() {
        val factory = factory

        factory.createRoom2("w1")
        factory.createRoom2("w2")
        factory.createRoom2("w3")
        factory.createRoom2("w4")
        val baseRoom = factory.createDefaultRoom()
        factory.createWindow(baseRoom, "w5")
        factory.createWindow(baseRoom,"w6")

        val room = Room(this, 2)
        // For example, a draw at the range midpoint gives a wake time of 8.8.
        room.wakeTime = RandomUtils.randomFloat(widthRange)
        room.sleepTime = RandomUtils.randomFloat(heightRange)
        room.addChild(NightWindowPart(room, "w7"))
        val door = Door(room)
        door.nightSoundName = "door_open-02"
        door.daySoundName = "door_close-02"
        door.enterScreenPoint = Point2(180 * getVectorScale(), 1157 * getVectorScale())
        door.mainDoorPart.maxAngle = 120f
        door.mainDoorPart.setMode(2)
        room.addChild(door)
        this.door = door

        // Gets no door and is not stored in a field, unlike the first room.
        val room2 = Room(this, 2)
        room2.wakeTime = RandomUtils.randomFloat(widthRange)
        room2.sleepTime = RandomUtils.randomFloat(heightRange)
        room2.addChild(NightWindowPart(room2, "w8"))
        room2.addChild(NightWindowPart(room2, "w9"))
        room2.addChild(NightWindowPart(room2, "w10"))
    }
}
