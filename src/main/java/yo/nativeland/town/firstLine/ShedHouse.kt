/*
 * Defines a house that spawns a FireSmokePart at construction. On each room reset it builds four
 * factory rooms plus a door room with night window w5 and a mode-1 door that opens at most 80
 * degrees.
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

class ShedHouse(path: String, ordinal: Float) : HouseRoot(path, ordinal) {
    lateinit var door: Door

    companion object {
        /**
         * Both bounds are 6, so the wake time drawn from this range is always 6.
         */
        private val widthRange = FloatRange(6f, 6f)
        private val heightRange = FloatRange(19f, 19.5f)
    }

    init {
        FireSmokePart.spawn(this, 105f, 10f,
            225f
        )
    }

    override fun onRoomsReset() {
        val factory = factory

        factory.createRoom2("w1")
        factory.createRoom2("w2")
        factory.createRoom2("w3")
        factory.createRoom2("w4")

        val room = Room(this, 2)
        room.wakeTime = RandomUtils.randomFloat(widthRange)
        // Draws a sleep time between 19 and 19.5, new on every reset.
        room.sleepTime = RandomUtils.randomFloat(heightRange)
        room.addChild(NightWindowPart(room, "w5"))
        val door = Door(room)
        door.nightSoundName = "door_open-01"
        door.daySoundName = "door_close-01"
        door.enterScreenPoint = Point2(908 * getVectorScale(), 1153 * getVectorScale())
        door.mainDoorPart.setMode(1)
        // A smaller opening angle than the 120 degrees used by the other houses' doors.
        door.mainDoorPart.maxAngle = 80f
        room.addChild(door)
        this.door = door
    }
}
