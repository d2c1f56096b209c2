/*
 * Builds the church house: a garland is added once at construction, and each room reset creates
 * two factory rooms plus a hand-made room that holds night window w3 and the door.
 */
package yo.nativeland.americana.secondLine

import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.parts.garland.GarlandPart
import yo.lib.mp.gl.landscape.parts.house.NightWindowPart
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class ChurchHouse(path: String, pos: Float) : HouseRoot(path, pos) {


    /**
     * Set only inside onRoomsReset, so reading it before the first reset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var door: Door

    init {
        val garland = GarlandPart("garland")
        garland.setDistance(310f)
        garland.setIntensity(0.6f)
        garland.setStyle(2)
        add(garland)
    }

    override fun onRoomsReset() {
        val factory = factory
        factory.createRoom("w1")
        factory.createRoom("w2")
        var room = Room(this, 1)
        room.addChild(NightWindowPart(room, "w3"))
        door = Door(room)
        door.nightSoundName = "door_open-02"
        door.daySoundName = "door_close-01"
        // Coordinates are in vector units multiplied by getVectorScale(), so at scale 2 the point
        // is (338, 2090).
        door.enterScreenPoint = Point2(169 * getVectorScale(), 1045 * getVectorScale())
        door.doorWidth = 8
        door.mainDoorPart.maxAngle = 120f
        door.mainDoorPart.setMode(2)
        room.addChild(door)
    }
}
