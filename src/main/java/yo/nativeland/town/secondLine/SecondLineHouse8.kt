/*
 * Builds a second-row house with chimney smoke and five windows. w1 gets a default room through
 * createWindowWithHandler, w2 to w4 come from createRoom2, and w5 sits in a hand-built room. That
 * room's wake and sleep times are drawn on each reset from this file's own wider ranges.
 */
package yo.nativeland.town.secondLine

import rs.core.FloatRange
import rs.core.random.RandomUtils
import yo.lib.mp.gl.landscape.parts.FireSmokePart
import yo.lib.mp.gl.landscape.parts.house.NightWindowPart
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.nativeland.shared.town.house.HouseRoot

class SecondLineHouse8(path:String, scale:Float): HouseRoot(path, scale) {
    companion object {
        private val WAKE_TIME_RANGE = FloatRange(8.5f, 11f)
        private val SLEEP_TIME_RANGE = FloatRange(20f, 23f)
    }

    init {
        FireSmokePart.spawn(this, 70f, 5f, 310f)
    }

    protected override fun onRoomsReset() {
        val factory = this.factory
        // createDefaultRoom runs first, and its result is handed to createWindowWithHandler
        // together with the window name.
        factory.createWindowWithHandler(factory.createDefaultRoom(), "w1")
        factory.createRoom2("w2")
        factory.createRoom2("w3")
        factory.createRoom2("w4")
        val room = Room(this, 2)
        room.wakeTime = RandomUtils.randomFloatIn(WAKE_TIME_RANGE)
        room.sleepTime = RandomUtils.randomFloatIn(SLEEP_TIME_RANGE)
        val oknoNight = NightWindowPart(room, "w5")
        room.addChild(oknoNight)
    }

}
