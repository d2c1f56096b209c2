/*
 * Sets up the fourth station house: unless lite mode is on, it spawns chimney smoke once at
 * construction. Each room reset creates w1 to w3 and hangs a door in w3 with the 02 sounds, a 120
 * degree swing and mode 1.
 */
package yo.nativeland.station

import rs.core.CoreConfig
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.parts.FireSmokePart
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class StationHouse4(path: String, scale: Float) : HouseRoot(path, scale) {
    lateinit var door: Door

    init {
        // The smoke is spawned in init, not in onRoomsReset, so resetting the rooms neither adds
        // nor removes it.
        if (!CoreConfig.isLiteMode) {
            FireSmokePart.spawn(this, 30f, 5f, scale)
        }
    }

    override fun onRoomsReset() {
        val roomBuilder = factory
        roomBuilder.createRoom2("w1")
        roomBuilder.createRoom2("w2")
        val room = roomBuilder.createRoom2("w3")
        door = Door(room)
        door.nightSoundName = "door_open-02"
        door.daySoundName = "door_close-02"
        door.enterScreenPoint = Point2(820 * this.scale, 1154 * this.scale)
        door.doorWidth = 8
        door.mainDoorPart.maxAngle = 120f
        door.mainDoorPart.setMode(1)
        room.addChild(door)
    }
}
