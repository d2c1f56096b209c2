/*
 * Builds the third station house, which adds two tappable ground objects on top of its rooms.
 * Touching "cock" asks the station landscape's trains part to respawn a train, and touching
 * "scissors" asks it to spawn a debug train. Both listeners are stored in fields and are
 * registered in doInit after super.doInit. Each room reset creates w1 to w3 and hangs a door in
 * w3.
 */
package yo.nativeland.station

import rs.core.event.ObjectEventListener
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.parts.GroundPart2
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class StationHouse3(path: String, scale: Float) : HouseRoot(path, scale) {
    lateinit var door: Door

    private val cockListener = object : ObjectEventListener<TouchEvent> {
        override fun onEvent(value: TouchEvent) {
            onCockReady()
        }
    }


    private val scissorsListener = object : ObjectEventListener<TouchEvent> {
        override fun onEvent(value: TouchEvent) {
            onScissorsReady()
        }
    }

    /**
     * The cast requires this house to sit inside a StationLandscape; under any other landscape the
     * touch throws a ClassCastException.
     */
    private fun onCockReady() {
        (landscape as StationLandscape).trainsPart.respawnTrain()
    }

    private fun onScissorsReady() {
        (landscape as StationLandscape).trainsPart.spawnDebugTrain()
    }

    override fun doInit() {
        super.doInit()

        // Both ground objects are created at this house's distance and use their winter variant.
        val cock = GroundPart2("cock", distance)
        cock.useWinter = true
        // The hit area is a square 100 times scale wide, centred on the part's origin; with scale
        // 0.5 it spans -25 to 25 on each axis.
        cock.hitRect = Rect2(-100 * scale / 2, -100 * scale / 2, 100 * scale, 100 * scale)
        cock.touchSignal.add(cockListener)
        add(cock)

        val scissors = GroundPart2("scissors", distance)
        scissors.useWinter = true
        scissors.hitRect = Rect2(-100 * scale / 2, -100 * scale / 2, 100 * scale, 100 * scale)
        scissors.touchSignal.add(scissorsListener)
        add(scissors)
    }

    override fun onRoomsReset() {
        val roomBuilder = factory
        roomBuilder.createRoom("w1")
        roomBuilder.createRoom2("w2")
        val room = roomBuilder.createRoom("w3")
        door = Door(room)
        door.nightSoundName = "door_open-03"
        door.daySoundName = "door_close-03"
        door.enterScreenPoint = Point2(383 * this.scale, 1154 * this.scale)
        door.doorWidth = 8
        door.mainDoorPart.maxAngle = 90f
        door.mainDoorPart.setMode(1)
        room.addChild(door)
    }
}
