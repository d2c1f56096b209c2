/*
 * Sets up one room with night window w1, whose wake time is drawn from 6 to 6.1 and whose sleep
 * time comes from a range fixed at 23.
 */
package yo.nativeland.americana.secondLine

import rs.core.FloatRange
import rs.core.random.RandomUtils
import yo.lib.mp.gl.landscape.parts.house.NightWindowPart
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.nativeland.shared.town.house.HouseRoot

class MiniMartHouse(path: String, pos: Float) : HouseRoot(path, pos) {

    override fun onRoomsReset() {
        val room = Room(this, 2)
        room.wakeTime = RandomUtils.randomFloatIn(minSize)
        room.sleepTime = RandomUtils.randomFloatIn(maxSize)
        val window = NightWindowPart(room, "w1")
        room.addChild(window)
    }

    companion object {
        private val minSize = FloatRange(6f, 6.1f)
        /**
         * Both ends are 23, so every sleep time drawn from it is exactly 23.
         */
        private val maxSize = FloatRange(23f, 23f)
    }

}
