/*
 * Builds a house with a flickering garland and one room holding two night windows and a door,
 * which other code reads for its entry point and sounds. The garland is added once in init, while
 * the room, windows and door are rebuilt in onRoomsReset. Reading door before that first reset
 * throws, because it is lateinit.
 */
package yo.nativeland.americana.firstLine

import rs.core.FloatRange
import rs.core.random.RandomUtils
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.parts.garland.GarlandPart
import yo.lib.mp.gl.landscape.parts.house.NightWindowPart
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

@Suppress("DuplicatedCode")
public class GarlandDoorHouse(path: String, depth: Float) : HouseRoot(path, depth) {
    init {
        val garland = GarlandPart("garland")
        garland.setDistance(245f)
        garland.periodOverride = 2000
        garland.thresholdOverride = .1f
        garland.flickerOverride = .5f
        garland.setStyle(1)
        add(garland)
    }

    public lateinit var door: Door
    private lateinit var houseParts: Room

    override fun onRoomsReset() {
        val root = Room(this, 2)
        houseParts = root
        root.wakeTime = RandomUtils.randomFloat(randomOffsetA)
        root.sleepTime = RandomUtils.randomFloat(randomOffsetB)
        root.addChild(NightWindowPart(root, "w1"))
        root.addChild(NightWindowPart(root, "w2"))
        // Each reset makes a new Door, so anything still holding the old one keeps the earlier
        // instance.
        door = Door(root)
        door.nightSoundName = "door_open-01"
        door.daySoundName = "door_close-03"
        door.enterScreenPoint = Point2(683 * getVectorScale(), 1119 * getVectorScale())
        door.mainDoorPart.maxAngle = 120f
        door.mainDoorPart.setMode(2)
        root.addChild(door)
    }

    companion object {
        /**
         * Wake time is drawn between 6.75 and about 7.1667 (6.75 plus 5/12), and sleep time
         * between 0 and 0.5.
         */
        private val randomOffsetA = FloatRange(6.75f, 6.75f + 0.41666666666666663f)
        private val randomOffsetB = FloatRange(0f, 0 + 0.5f)
    }
}
