/*
 * Builds a chimney house with smoke at offset (171, 0). It creates rooms w1 to w6 through the
 * factory, plus a separate room that holds the Door. Its colour hook re-tints the "chimney" and
 * "snow2" children by distance whenever the colours change.
 */
package yo.nativeland.americana.firstLine

import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.parts.FireSmokePart
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class ChimneyDoorHouse(path: String, scale: Float) : HouseRoot(path, scale) {

	lateinit var door: Door

	init {
		FireSmokePart.spawn(this, 171f, 0f, scale)
	}

	override fun onRoomsReset() {
		val handler = factory
		handler.createRoom("w1")
		handler.createRoom2("w2")
		handler.createRoom2("w3")
		handler.createRoom("w4")
		handler.createRoom("w5")
		handler.createRoom("w6")
		// The door's room is built directly as Room(this, 1) rather than through the factory, so
		// it has no named window of its own.
		val room = Room(this, 1)
		this.door = Door(room)
		this.door.nightSoundName = "door_open-01"
		this.door.daySoundName = "door_close-01"
		this.door.enterScreenPoint = Point2(1261 * getVectorScale(), 1113 * getVectorScale())
		this.door.doorWidth = 0
		this.door.mainDoorPart.maxAngle = 120f
		this.door.mainDoorPart.setMode(2)
		room.addChild(this.door)
	}

	/**
	 * The passed t and le arrays are not used here. Tints are looked up again from the context by
	 * this part's distance. "chimney" gets the default tint. "snow2", if present, gets the "snow"
	 * tint written into the transform it requests, and that tint is then applied.
	 */
	override fun onColorsChanged(t: FloatArray, le: FloatArray, fast: Boolean) {
		getContext().findColorTransform(colorTransform, getDistance())
		getContext().findColorTransform(airColorTransform, getDistance(), "light")
		val child = this.getContainer().getChildByNameOrNull("chimney")
		child?.setColorTransform(colorTransform)
		val child2 = this.getContainer().getChildByNameOrNull("snow2")
		if (child2 != null) {
			val transform = child2.requestColorTransform()
			getContext().findColorTransform(transform, getDistance(), "snow")
			child2.applyColorTransform()
		}
	}

}
