/*
 * Lays out the rooms of one first-row house. onRoomsReset asks the inherited factory for windows
 * w1 to w5, then builds two rooms by hand. Each of those rooms has one night window and draws its
 * own wake and sleep time from the companion ranges. The second room also gets a Door, which is
 * stored in the door field so other code can reach it once the reset has run.
 */
package yo.nativeland.town.firstLine

import rs.core.FloatRange
import rs.core.random.RandomUtils
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.parts.house.NightWindowPart
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class FirstLineHouse6(path:String, scale:Float): HouseRoot(path, scale) {
    companion object {
        private val WAKE_TIME_RANGE = FloatRange(9.75f, 10.166667f)
        /**
         * Each hand-built room draws separately from these ranges on every reset, so the two rooms
         * need not wake or sleep together.
         */
        private val SLEEP_TIME_RANGE = FloatRange(21f, 21.5f)
    }

    /**
     * This is set only at the end of onRoomsReset, so reading it before the first reset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var door: Door

    protected override fun onRoomsReset() {
        val factory = factory
        factory.createRoom2("w1")
        factory.createRoom2("w2")
        factory.createRoom2("w3")
        factory.createRoom2("w4")
        factory.createRoom2("w5")
        val room = Room(this, 2)
        room.wakeTime = RandomUtils.randomFloatIn(WAKE_TIME_RANGE)
        room.sleepTime = RandomUtils.randomFloatIn(SLEEP_TIME_RANGE)
        val nightWindow = NightWindowPart(room, "w6")
        room.addChild(nightWindow)

        // room with the door
        val room2 = Room(this, 2)
        room2.wakeTime = RandomUtils.randomFloatIn(WAKE_TIME_RANGE)
        room2.sleepTime = RandomUtils.randomFloatIn(SLEEP_TIME_RANGE)
        val windowPart = NightWindowPart(room2, "w7")
        room2.addChild(windowPart)

        val door = Door(room2)
        door.nightSoundName = "door_open-01"
        door.daySoundName = "door_close-03"
        // Both coordinates go through the inherited vectorScale, so 1064 becomes 1064 *
        // vectorScale rather than a fixed value.
        door.enterScreenPoint = Point2(1064 * vectorScale, 1143 * vectorScale)
        door.mainDoorPart.setMode(2)
        door.mainDoorPart.maxAngle = 120f

        room2.addChild(door)
        // The field is assigned only after the door is attached to room2.
        this.door = door
    }
}
