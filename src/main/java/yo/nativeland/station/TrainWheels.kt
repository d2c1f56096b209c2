/*
 * Animates a wheel sprite inside a landscape part, turning it each tick at a rate set by the
 * square of the wind speed. It also recolors the wheel, or its "body" child, for the current
 * light. doAttach finds the child sprites and registers the tick listener, and doDetach removes
 * it. Context changes decide between a full angle recompute and a color-only refresh.
 */
package yo.nativeland.station

import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.core.event.ObjectEventListener
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2

class TrainWheels(path: String, height: Float) : LandscapePart(path) {
	private lateinit var wheel: DisplayObject
	private var bodyElement: DisplayObject? = null
	private var lightElement: DisplayObject? = null
	/**
	 * Turn rate in radians per second, signed by the wind direction.
	 */
	private var wheelAngle: Float = 0.0f
	private val wheelColor: FloatArray = ColorUtil.createColorTransform()
	private val rotationListener = object : ObjectEventListener<Any?> {
		override fun onEvent(event: Any?) {
			onFrame((event as Number).toLong())
		}

		fun onFrame(deltaMs: Long) {
			val context = landscapeContext
			val deltaSeconds = context.renderer.ticker.deltaMs / 1000.0f
			// For example, wind 3 gives 9°/s, which is about 0.157 rad/s, so one 500 ms tick adds
			// about 0.079 rad.
			val rotationSpeed = wheelAngle * deltaSeconds
			wheel.rotation += rotationSpeed
		}
	}

	override fun doDetach() {
		landscapeContext.renderer.ticker.onTick.remove(rotationListener)
	}

	override fun doContextChange(delta: ContextDelta) {
		// A change that is only to the light recolors without recomputing the rate. Changes to
		// everything or to the weather recompute the rate, which also recolors.
		if (!delta.allChanged && !delta.weatherChanged) {
			if (delta.lightChanged) {
				this.applyWheelColorAndLight()
			}
			return
		}
		this.updateWheelAngle()
	}

	fun updateWheelAngle() {
		val windSpeed = this.landscapeContext.windSpeed
		val windSpeedSquared = windSpeed * windSpeed
		// Squaring loses the sign, so negative wind is flipped back below. Wind -3 gives -0.157
		// rad/s.
		this.wheelAngle = ((windSpeedSquared * 3.141592653589793) / 180.0f).toFloat()
		if (windSpeed < 0.0f) {
			this.wheelAngle = -this.wheelAngle
		}
		this.applyWheelColorAndLight()
	}

	fun applyWheelColorAndLight() {
		landscapeContext.findColorTransform(this.wheelColor, distance)
		val wheel = this.wheel
		// Falls back to coloring the whole wheel when it has no "body" child.
		val top = this.bodyElement ?: wheel
		DisplayUtils.setColorTransform(top, this.wheelColor)
		val light = this.lightElement ?: return
		light.isVisible = this.landscapeContext.sky.isNight()
		// The light's color transform is only computed while it burns, at night.
		if (light.isVisible) {
			val colorTransform = light.requestColorTransform()
			this.landscapeContext.findColorTransform(colorTransform, distance, "light")
			light.applyColorTransform()
		}
	}

	override fun doAttach() {
		landscapeContext.renderer.ticker.onTick.add(this.rotationListener)
		// The cast throws if no child named "wheel" exists. The "body" and "light" children are
		// only looked up when the wheel is a container.
		this.wheel = container.getChildByNameOrNull("wheel") as DisplayObject
		if (this.wheel is DisplayObjectContainer) {
			val wheelContainer = this.wheel as DisplayObjectContainer
			this.bodyElement = wheelContainer.getChildByNameOrNull("body")
			this.lightElement = wheelContainer.getChildByNameOrNull("light")
		}
		this.updateWheelAngle()
	}

	init {
		// The ground part and this part share the same height value, which is also the distance
		// used for color lookups.
		setDistance(height)
		add(GroundPart2("base", height))
	}
}
