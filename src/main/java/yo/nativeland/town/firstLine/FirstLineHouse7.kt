/*
 * Builds the rooms of another first-row house. Windows w1 to w6 come from factory.createRoom2. One
 * hand-built room carries night window w7 and a Door, and the Door is stored in door. Both leaves
 * of this door share the main leaf's 90-degree limit.
 */
package yo.nativeland.town.firstLine

import rs.core.FloatRange
import rs.core.random.RandomUtils
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.parts.house.NightWindowPart
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class FirstLineHouse7(path:String, scale:Float): HouseRoot(path, scale) {
    companion object {
        /**
         * Both bounds are 7, so the random draw for wake time has no spread, while sleep time
         * still varies within its range.
         */
        private val WAKE_TIME_RANGE = FloatRange(7f, 7f)
        private val SLEEP_TIME_RANGE = FloatRange(1f, 1.5f)
    }

    lateinit var door: Door

    protected override fun onRoomsReset() {
        val factory = factory
        factory.createRoom2("w1")
        factory.createRoom2("w2")
        factory.createRoom2("w3")
        factory.createRoom2("w4")
        factory.createRoom2("w5")
        factory.createRoom2("w6")

        // room with the door
        val room2 = Room(this, 2)
        room2.wakeTime = RandomUtils.randomFloatIn(WAKE_TIME_RANGE)
        room2.sleepTime = RandomUtils.randomFloatIn(SLEEP_TIME_RANGE)
        val windowPart = NightWindowPart(room2, "w7")
        room2.addChild(windowPart)

        val door = Door(room2)
        door.nightSoundName = "door_open-01"
        door.daySoundName = "door_close-02"
        // The x coordinate is written as vectorScale * 1271f, but it scales the same way as the
        // 1157 * vectorScale y coordinate.
        door.enterScreenPoint = Point2(vectorScale * 1271f, 1157 * vectorScale)
        door.doorWidth = 4
        door.mainDoorPart.maxAngle = 90f
        // both door leaves open to the same angle
        door.leftDoorPart.maxAngle = door.mainDoorPart.maxAngle
        door.mainDoorPart.setMode(2)
        room2.addChild(door)
        // The field is set last, so door stays uninitialised until the first onRoomsReset
        // finishes.
        this.door = door
    }
}
