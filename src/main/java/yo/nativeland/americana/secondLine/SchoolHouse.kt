/*
 * Builds the school house: a garland is added at construction, and each room reset makes thirteen
 * rooms through createRoom, one plain factory room, and a shared room with two doors.
 * initRoomTimes gives each room's light a daytime schedule, or clears the schedule when the view
 * is at night.
 */
package yo.nativeland.americana.secondLine

import kotlin.random.Random
import rs.core.FloatRange
import rs.core.random.RandomUtils
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.parts.garland.GarlandPart
import yo.lib.mp.gl.landscape.parts.house.NightWindowPart
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class SchoolHouse(path: String, pos: Float) : HouseRoot(path, pos) {


    /**
     * Both doors are set only in onRoomsReset, so reading either one before the first reset throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var doorOne: Door

    private lateinit var doorTwo: Door

    init {
        val garland = GarlandPart("garland")
        garland.setDistance(310f)
        garland.setStyle(2)
        garland.periodOverride = 5000
        garland.setIntensity(0.6f)
        add(garland)
    }

    /**
     * Every room made here gets light.setChance(0.9f, 1500000L). Room w14 is made by the factory
     * directly and skips it.
     */
    private fun createRoom(s: String): Room {
        val room = factory.createRoom2(s)
        room.light.setChance(0.9f, 1500000L)
        return room
    }

    override fun onRoomsReset() {
        val factory = factory
        var room = createRoom("w1")
        room.addChild(NightWindowPart(room, "w2"))
        createRoom("w3")
        createRoom("w4")
        createRoom("w5")
        createRoom("w6")
        createRoom("w7")
        room = createRoom("w8")
        factory.createWindowWithHandler(room, "w9")
        room = createRoom("w10")
        val nightWindowPart = NightWindowPart(room, "w11")
        room.addChild(nightWindowPart)
        createRoom("w12")
        createRoom("w13")
        factory.createRoom("w14")
        // Both doors belong to this one room and sit 36 vector units apart, at x 798 and x 834.
        room = Room(this, 1)
        var door = Door(room, "door1")
        this.doorOne = door
        door.nightSoundName = "door_open-01"
        door.daySoundName = "door_close-03"
        door.enterScreenPoint = Point2(798 * getVectorScale(), 1040f * getVectorScale())
        door.doorWidth = 4
        door.mainDoorPart.maxAngle = 120f
        door.mainDoorPart.setMode(1)
        room.addChild(door)
        door = Door(room, "door2")
        this.doorTwo = door
        door.nightSoundName = "door_open-02"
        door.daySoundName = "door_close-02"
        door.enterScreenPoint = Point2(834 * getVectorScale(), 1040f * getVectorScale())
        door.doorWidth = 4
        door.mainDoorPart.maxAngle = 120f
        door.mainDoorPart.setMode(2)
        room.addChild(door)
    }

    override fun initRoomTimes(room: Room) {
        val light = room.light
        // At night both times become NaN and ignoreSleep is cleared, so the light gets no
        // schedule.
        if (getView().viewInfo.isNight()) {
            light.timeWake = Float.NaN
            light.timeSleep = Float.NaN
            light.ignoreSleep = false
            return
        }

        // For draws inside these ranges the modulo leaves the value unchanged; for example, 16.5
        // stays 16.5.
        light.timeWake = RandomUtils.randomFloatIn(minOffset) % 24f
        light.timeSleep = RandomUtils.randomFloatIn(maxOffset) % 24f
        // About one light in twenty ignores its sleep time.
        light.ignoreSleep = Random.nextFloat() < 0.05f
    }

    companion object {
        private val minOffset = FloatRange(8f, 8.1f)
        private val maxOffset = FloatRange(15f, 17f)
    }
}
