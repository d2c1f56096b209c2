/*
 * Builds a house with smoke at offset (137, 5). When rooms are reset, it creates rooms w1 to w5
 * through createRoom2 and puts the Door, with width 8 and mode 2, on the w4 room.
 */
package yo.nativeland.americana.firstLine

import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.parts.FireSmokePart
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class PlainDoorHouse(path: String, scale: Float) : HouseRoot(path, scale) {

	lateinit var door: Door

	init {
		FireSmokePart.spawn(this, 137f, 5f, scale)
	}

	override fun onRoomsReset() {
		val handler = factory
		handler.createRoom2("w1")
		handler.createRoom2("w2")
		handler.createRoom2("w3")
		handler.createRoom2("w5")
		// w4 is created last, after w5, so that its room can be kept for the door.
		val room1 = handler.createRoom2("w4")
		this.door = Door(room1)
		this.door.nightSoundName = "door_open-02"
		this.door.daySoundName = "door_close-02"
		this.door.enterScreenPoint = Point2(57 * getVectorScale(), 1100 * getVectorScale())
		this.door.doorWidth = 8
		this.door.mainDoorPart.maxAngle = 120f
		this.door.mainDoorPart.setMode(2)
		room1.addChild(this.door)
	}

}
