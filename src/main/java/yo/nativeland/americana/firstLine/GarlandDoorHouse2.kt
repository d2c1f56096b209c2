/*
 * Builds a house with smoke at offset (130, 0) and the same garland settings as the basket house.
 * When rooms are reset, it creates rooms w1 to w10. Two of them gain extra windows and one gets a
 * night window. The door goes on the w10 room.
 */
package yo.nativeland.americana.firstLine

import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.parts.FireSmokePart
import yo.lib.mp.gl.landscape.parts.garland.GarlandPart
import yo.lib.mp.gl.landscape.parts.house.NightWindowPart
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class GarlandDoorHouse2(path: String, scale: Float) : HouseRoot(path, scale) {

	lateinit var door: Door

	init {
		FireSmokePart.spawn(this, 130f, 0f, scale)
		val garland = GarlandPart("garland")
		garland.setDistance(245f)
		garland.periodOverride = 2000
		garland.thresholdOverride = 0.1f
		garland.flickerOverride = 0.5f
		garland.setStyle(1)
		add(garland)
	}

	override fun onRoomsReset() {
		val handler = factory
		val room1 = handler.createRoom("w1")
		// w2 is a night window inside room w1, not a room of its own.
		room1.addChild(NightWindowPart(room1, "w2"))
		handler.createRoom("w3")
		handler.createRoom2("w4")
		handler.createRoom2("w5")
		// Rooms w6 and w8 are created first, and each is then given its extra window, w7 and w9
		// respectively.
		handler.createWindowWithHandler(handler.createRoom2("w6"), "w7")
		handler.createWindowWithHandler(handler.createRoom2("w8"), "w9")
		val room2 = handler.createRoom2("w10")
		this.door = Door(room2)
		this.door.nightSoundName = "door_open-02"
		this.door.daySoundName = "door_close-01"
		this.door.enterScreenPoint = Point2(315 * getVectorScale(), 1103 * getVectorScale())
		this.door.doorWidth = 0
		this.door.mainDoorPart.maxAngle = 120f
		this.door.mainDoorPart.setMode(2)
		room2.addChild(this.door)
	}

}
