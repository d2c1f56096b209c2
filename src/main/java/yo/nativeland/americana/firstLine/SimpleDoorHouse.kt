/*
 * Builds a house with no smoke or garland. When rooms are reset, it creates rooms w1 to w9, adds a
 * night window w2 to the w1 room, and gives rooms w4 and w6 extra windows w5 and w7. The Door goes
 * on a separate room.
 */
package yo.nativeland.americana.firstLine

import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.parts.house.NightWindowPart
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class SimpleDoorHouse(path: String, scale: Float) : HouseRoot(path, scale) {

	lateinit var door: Door

	override fun onRoomsReset() {
		val handler = factory
		val room1 = handler.createRoom("w1")
		room1.addChild(NightWindowPart(room1, "w2"))
		handler.createRoom("w3")
		handler.createWindowWithHandler(handler.createRoom2("w4"), "w5")
		handler.createWindowWithHandler(handler.createRoom2("w6"), "w7")
		handler.createRoom2("w8")
		handler.createRoom2("w9")
		// As in the chimney house, the door's room is made directly with Room(this, 1), outside
		// the factory.
		val room2 = Room(this, 1)
		this.door = Door(room2)
		this.door.nightSoundName = "door_open-01"
		this.door.daySoundName = "door_close-01"
		this.door.enterScreenPoint = Point2(1103f * getVectorScale(), 1103f * getVectorScale())
		this.door.doorWidth = 8
		this.door.mainDoorPart.maxAngle = 120f
		this.door.mainDoorPart.setMode(2)
		room2.addChild(this.door)
	}

}
