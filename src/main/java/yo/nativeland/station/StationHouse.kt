/*
 * Builds the station's house. On construction it adds a clock, a central flower bed, a name board
 * and three boards tinted "light", all at 170f. On each room reset it asks the factory for rooms
 * w1 to w4 and puts a door in w1, w3 and w4. Those doors are stored in door1, door3 and door2. The
 * door fields are lateinit, so other code may read them only after onRoomsReset has run at least
 * once.
 */
package yo.nativeland.station

import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.parts.GroundPart2
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.nativeland.shared.town.clock.ClockLandscapePart
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class StationHouse(path: String, scale: Float) : HouseRoot(path, scale) {

    /**
     * Assigned only in onRoomsReset, so reading any door before the first reset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var door1: Door
    lateinit var door2: Door

    lateinit var door3: Door

    init {

        var clock = ClockLandscapePart("clock", 170f);
        add(clock);

        var flowers = GroundPart2("flowers_center", 170f);
        add(flowers);

        var nameBoard = StationLocationLabel("name_board", 170f);
        add(nameBoard);

        var board1 = GroundPart2("board1", 170f);
        board1.setColorName("light");
        add(board1);

        var board2 = GroundPart2("board2", 170f);
        board2.setColorName("light");
        add(board2);

        var board3 = GroundPart2("board3", 170f);
        board3.setColorName("light");
        add(board3);
    }

    override fun onRoomsReset() {
        val factory = factory
        var room: Room
        room = factory.createRoom2("w1")
        door1 = Door(room, "door1")
        door1.nightSoundName = "door_open-01"
        door1.daySoundName = "door_close-01"
        // Entry points are scaled image coordinates, and all three doors share y 1156. With scale
        // 0.5 this one lands at (226.5, 578).
        val p1 = Point2(scale * 453, scale * 1156)
        door1.enterScreenPoint = p1
        door1.doorWidth = 8
        door1.mainDoorPart.maxAngle = 120f
        door1.mainDoorPart.setMode(1)
        room.addChild(door1)

        // Room w2 is created but gets no door, and the variable is overwritten on the next line.
        room = factory.createRoom2("w2")

        room = factory.createRoom2("w3")
        door3 = Door(room, "door3")
        door3.nightSoundName = "door_open-01"
        door3.daySoundName = "door_close-01"
        val p3 = Point2(scale * 753, scale * 1156)
        door3.enterScreenPoint = p3
        door3.doorWidth = 8
        door3.mainDoorPart.maxAngle = 120f
        door3.mainDoorPart.setMode(2)
        room.addChild(door3)

        room = factory.createRoom2("w4")
        // door2 stands between the other two doors on screen (x 660 against 453 and 753) and is
        // wider at 20. It also has a second leaf, leftDoorPart, with its own angle limit.
        door2 = Door(room, "door2")
        door2.nightSoundName = "door_open-02"
        door2.daySoundName = "door_close-02"
        val p2 = Point2(scale * 660, scale * 1156)
        door2.enterScreenPoint = p2
        door2.doorWidth = 20
        door2.leftDoorPart.maxAngle = 100f
        door2.mainDoorPart.maxAngle = 100f
        door2.mainDoorPart.setMode(2)
        room.addChild(door2)
    }
}
