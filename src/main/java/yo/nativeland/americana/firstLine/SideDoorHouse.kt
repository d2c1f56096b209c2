/*
 * Builds a house through the root's factory: parts w1 to w4, windows w5 and w6 on w4's result, and
 * a door attached to that same result. door is set only inside onRoomsReset, so reading it earlier
 * throws because it is lateinit.
 */
package yo.nativeland.americana.firstLine

import rs.lib.mp.math.Point2
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

public class SideDoorHouse(path: String, depth: Float) : HouseRoot(path, depth) {
    public lateinit var door: Door
    override fun onRoomsReset() {
        var root = getSelf()
        var factory = root.factory
        factory.createRoom2("w1")
        factory.createRoom("w2")
        factory.createRoom2("w3")

        var room = factory.createRoom2("w4")
        factory.createWindowWithHandler(room, "w5")
        factory.createWindowWithHandler(room, "w6")

        var door = Door(room)
        this.door = door
        door.nightSoundName = "door_open-02"
        door.daySoundName = "door_close-01"
        door.enterScreenPoint = Point2(-208 * getVectorScale(), 1094 * getVectorScale())
        // With doorWidth 0, walks that scatter around the entry x by up to doorWidth always land
        // on it exactly.
        door.doorWidth = 0
        door.mainDoorPart.maxAngle = 120f
        door.mainDoorPart.setMode(2)
        room.addChild(door)
    }
}
