/*
 * Builds a house with a garland and a ladybug figure that spins slowly while the house is
 * attached. On each context change it checks whether holiday 2 is active and the context is
 * validated. If so, it hides the ladybug and shows a ValentineLights heart in its place; otherwise
 * it removes the heart again. The heart effect is created once, on first need, and reused. All
 * rooms share one Room whose wake and sleep times are drawn at random.
 */
package yo.nativeland.americana.firstLine

import rs.core.FloatRange
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.parts.garland.GarlandPart
import yo.lib.mp.gl.landscape.parts.house.NightWindowPart
import yo.lib.mp.gl.landscape.parts.house.Room
import yo.nativeland.shared.effects.valentine.ValentineLights
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class LadybugHouse(path: String, scale: Float) : HouseRoot(path, scale) {

	private lateinit var ladybug: DisplayObject
	private var valentineEffect: ValentineLights? = null

	lateinit var door: Door

	init {
		val garland = GarlandPart("garland")
		garland.setDistance(245f)
		garland.periodOverride = 2000
		garland.thresholdOverride = 0.1f
		garland.flickerOverride = 0.5f
		garland.setStyle(1)
		add(garland)
	}

	companion object {
		/**
		 * wakeTime is drawn from 8 to 8.1, and sleepTime from 21 to 22.
		 */
		private val minOffset = FloatRange(8f, 8.1f)
		private val maxOffset = FloatRange(21f, 22f)
	}

	private val rotateListener = object : ObjectEventListener<Any?> {
		private fun onFrame (deltaMs: Long) {
			// The tick delta is converted to seconds, so angularSpeed is in radians per second.
			val delta = getContext().renderer.ticker.deltaMs / 1000f
			val dAngle = angularSpeed * delta
			this@LadybugHouse.ladybug.rotation = this@LadybugHouse.ladybug.rotation+dAngle
		}
        override fun onEvent(e: Any?) {
			onFrame((e as Number).toLong())
        }
    }

	/**
	 * The ticker listener and heart are removed before super.onDispose runs.
	 */
	override fun onDispose() {
		getContext().renderer.ticker.onTick.remove(this.rotateListener)
		this.updateValentineHeart(false)
		super.onDispose()
	}

	private fun updateLadybugVisibility() {
		val valentineMode = getContext().momentEvent.isHoliday(2) && getContext().isValidated
		updateValentineHeart(valentineMode)
		this.ladybug.isVisible = !valentineMode
	}

	private fun updateValentineHeart (show: Boolean){
		val valentineLights = valentineEffect
		val container = valentineLights?.container
		var hasParent = false
		// hasParent is true only when the effect exists and its container is attached.
		if (valentineLights != null && container != null && container.parent != null) {
			hasParent = true
		}
		// This early return makes repeated calls on every context change no-ops unless the
		// requested state actually changes.
		if (hasParent == show) return
		if (show) {
			var effect = valentineLights
			if (effect == null) {
				effect = ValentineLights(getContext(), getDistance())
				this.valentineEffect = effect
			}
			val symbol = findDob("ValentineHeartSymbol") as DisplayObjectContainer
			effect.attach(symbol)
			// The heart sits 2 and 8 scaled units right of and below the ladybug, at 0.75 size.
			effect.container.x = ladybug.x + 2 * this.scale
			effect.container.y = ladybug.y + 8 * this.scale
			effect.container.scaleX = 0.75f
			effect.container.scaleY = 0.75f
			this.getContainer().addChild(effect.container)
		} else if (valentineLights != null) {
			val parent = valentineLights.container.parent
			parent?.removeChild(valentineLights.container)
			// The effect is detached but kept in valentineEffect for reuse.
			valentineLights.detach()
		}
	}

	override fun onColorsChanged(t: FloatArray, le: FloatArray, fast: Boolean) {
		// The ladybug takes the night ("light") tint after dark, the house's tint by day.
		ladybug.setColorTransform(if (fast) le else t)
	}

	override fun doContextChange(delta: ContextDelta) {
		super.doContextChange(delta)
		// This runs on every context change, whatever changed.
		updateLadybugVisibility()
	}

	override fun onRoomsReset() {
		// One Room with two night windows and the door stands for the whole house; no factory
		// rooms are made.
		val room = Room(this, 2)
		room.wakeTime = RandomUtils.randomFloatIn(minOffset)
		room.sleepTime = RandomUtils.randomFloatIn(maxOffset)
		room.addChild(NightWindowPart(room, "w1"))
		room.addChild(NightWindowPart(room, "w2"))
		this.door = Door(room)
		this.door.nightSoundName = "door_open-01"
		this.door.daySoundName = "door_close-01"
		this.door.enterScreenPoint = Point2(496 * getVectorScale(), 1119 * getVectorScale())
		this.door.mainDoorPart.maxAngle = 120f
		// The door mode is 1 here, where the other houses use 2, and doorWidth is left unset.
		this.door.mainDoorPart.setMode(1)
		room.addChild(this.door)
	}

    override fun doAttach() {
        // ladybug must be assigned before anything reads it. onColorsChanged and
        // updateLadybugVisibility both dereference it, and reading a lateinit property before
        // assignment throws.
        this.ladybug = getContainer().getChildByName("ladybug")
        super.doAttach()
        getContext().renderer.ticker.onTick.add(rotateListener)
		updateLadybugVisibility()
    }

	/**
	 * At PI/360 rad/s a full turn takes 720 s. A 16 ms tick adds about 0.00014 rad.
	 */
	private val angularSpeed: Float = (Math.PI / 360).toFloat()
}
