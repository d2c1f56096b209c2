/*
 * Builds one house on the first line of the street. On construction it spawns a fire-smoke part at
 * offset (15, 17) and adds a garland with fixed period, threshold, flicker and style overrides.
 * When rooms are reset, it creates rooms w1 to w5 through the factory, hangs a Door on the w4
 * room, and adds a "basket" ground part at distance 245.
 */
package yo.nativeland.americana.firstLine

import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.parts.FireSmokePart
import yo.lib.mp.gl.landscape.parts.GroundPart2
import yo.lib.mp.gl.landscape.parts.garland.GarlandPart
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class BasketDoorHouse(path: String, scale: Float) : HouseRoot(path, scale) {

	/**
	 * This is assigned only in onRoomsReset. Reading it earlier throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var door: Door

	init {
		FireSmokePart.spawn(this, 15f, 17f, scale)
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
		handler.createNamedRoom("w1")
		handler.createNamedRoom("w2")
		handler.createRoom2("w3")
		val room1 = handler.createRoom2("w4")
		this.door = Door(room1)
		this.door.nightSoundName = "door_open-03"
		this.door.daySoundName = "door_close-01"
		// Both coordinates are scaled by getVectorScale. For example, x is 897 * getVectorScale().
		this.door.enterScreenPoint = Point2(897 * getVectorScale(), 1105 * getVectorScale())
		this.door.doorWidth = 8
		this.door.mainDoorPart.maxAngle = 120f
		this.door.mainDoorPart.setMode(2)
		room1.addChild(this.door)
		handler.createRoom("w5")
		val groundPart = GroundPart2("basket", 245f)
		add(groundPart)
	}

}
