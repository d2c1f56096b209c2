/*
 * Sets up a first-row house where w0 comes from createRoom and w1 to w4 come from createRoom2. One
 * hand-built room holds both night windows, w5 and w6, plus the Door kept in door.
 */
package yo.nativeland.town.firstLine

import rs.core.FloatRange
import rs.core.random.RandomUtils
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.parts.house.NightWindowPart
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class FirstLineHouse8(path:String, scale:Float): HouseRoot(path, scale) {
    companion object {
        private val WAKE_TIME_RANGE = FloatRange(7f, 7f)
        private val SLEEP_TIME_RANGE = FloatRange(1f, 1.5f)
    }

    lateinit var door: Door

    protected override fun onRoomsReset() {
        val factory = factory
        // Only w0 uses createRoom; every later factory window uses createRoom2.
        factory.createRoom("w0")
        factory.createRoom2("w1")
        factory.createRoom2("w2")
        factory.createRoom2("w3")
        factory.createRoom2("w4")

        // room with the door
        val room2 = Room(this, 2)
        room2.wakeTime = RandomUtils.randomFloatIn(WAKE_TIME_RANGE)
        room2.sleepTime = RandomUtils.randomFloatIn(SLEEP_TIME_RANGE)
        // w5 and w6 belong to the same room, so they share one random wake time and one random
        // sleep time.
        room2.addChild(NightWindowPart(room2, "w5"))
        room2.addChild(NightWindowPart(room2, "w6"))

        val door = Door(room2)
        door.nightSoundName = "door_open-01"
        door.daySoundName = "door_close-03"
        door.enterScreenPoint = Point2(1363 * vectorScale, 1140 * vectorScale)
        door.mainDoorPart.setMode(2)
        door.mainDoorPart.maxAngle = 100f
        room2.addChild(door)
        // Reading door before this line has run throws, because the property is lateinit.
        this.door = door
    }
}
