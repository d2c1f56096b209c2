/*
 * Base landscape actor for creatures: it owns an armature body given through attachBody, keeps its
 * velocities and animation time scale in step with size, scale and direction, and tints the body
 * by depth. It listens to landscape context changes only between doAdded and doRemoved, and
 * recolours the body when all or light changed. Behaviors run as the creature's script, and
 * disposal cancels a running one and releases the body.
 */
package yo.lib.mp.gl.landscape.parts.creature

import rs.core.CoreConfig
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import yo.core.weather.CurrentWeather
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.ContextDelta
import kotlin.math.abs

abstract class Creature: LandscapeActor {
	@JvmField
	var speed = 0f
	@JvmField
	var flipped = false
	var controlled: Boolean = false
	var active: Boolean = true
	var suspended: Boolean = false
		set(value) {
			if (field == value) return
			field = value
			onSuspendChanged(value)
		}


	/**
	 * Setting size needs the body attached first, since updateBodyScale reads the lateinit body.
	 */
	var size: Float = 1f
		set(value) {
			if (field == value) return
			field = value
			updateBodyScale()
		}
	var pinnedX: Float = Float.NaN
	@JvmField
	var targetX = Float.NaN
	@JvmField
	var walkSpeed = Float.NaN
	@JvmField
	var scaleFactor: Float = 1f
	@JvmField
	var depthScale: Float = 1f
	var customScale: Float = 1f
		set(value) {
			if (field == value) return
			field = value
			// Goes through the overridden scale setter, so velocities and body time scale follow.
			scale = value
		}
	@JvmField
	protected var weather: CurrentWeather? = null

	lateinit var body: CreatureBody
		protected set

	/**
	 * Added to the body's dispatcher in attachBody and removed in doDispose, so onUpdate runs for
	 * each body event.
	 */
	private val updateAction = {
		onUpdate()
	}

	/**
	 * Built on first access through createPoint, so a subclass override takes effect.
	 */
	val point: Point2 by lazy {
		createPoint()
	}

	val bodyAccess: CreatureBody get() {
		return body
	}

	private fun updateBodyScale() {
		// Example: size 1, scaleFactor 1, scale -0.5, density 2 gives k = 1/0.5/2 = 1; abs keeps a
		// mirrored scale from giving a negative time scale.
		val k = size*scaleFactor/abs(scale)/ CoreConfig.density
		body.setTimeScale(k)
	}

	fun attachBody(value: CreatureBody) {
		body = value
		body.eventDispatcher.add(updateAction)
	}

	fun setDimensions(width: Float, height: Float) {
		this.width = width
		this.height = height
		var hitWidth = width
		var hitHeight = height
		// Dividing by scale puts the hit rectangle in unscaled local units, bottom-centred: width
		// 40, height 20, scale 2 gives (-10, -10, 20, 10).
		hitWidth /= scale
		hitHeight /= scale
		hitRect = (Rect2(-hitWidth / 2, -hitHeight, hitWidth, hitHeight))
	}

	protected fun updateColorByDepth() {
		if (!landscapeView.hasProjector()) return
		// The depth used for tinting is worldZ over the projector zoom; the context fills the
		// body's colour matrix, which is then applied.
		val worldZ = worldZ/ landscapeView.projector.zoom
		val matrix = body.display.requestColorTransform()
		landscapeView.context.findColorTransform(matrix, worldZ)
		body.display.applyColorTransform()
	}

	fun updateVx() {
		vx = size*zScale*directionSign
	}

	fun updateVz() {
		vz = size*scaleFactor/depthScale*directionSign
	}

	/**
	 * checkNotNull throws if the context has no landscape view; projector and weather are taken
	 * only when present.
	 */
	constructor(creatureContext: CreatureContext): super(checkNotNull(creatureContext.landscape), DisplayObjectContainer()) {
		isInteractive = true
		if (landscapeView.hasProjector()) {
			projector = landscapeView.projector
		}
		if (creatureContext.weather != null) {
			this.weather = creatureContext.weather
		}
		isZOrderUpdateEnabled = true
		toDisposeOnExit = false
	}

	override fun doAdded() {
		super.doAdded()

		landscapeView.context.changeEvent.add(eventListener)
		// A width under 1 is only logged, not rejected.
		if (width < 1) {
			severe("width < 1")
		}
		updateColorByDepth()
	}

	override fun doDispose() {
		// The script is stopped before super.doDispose, so its doFinish still sees a live creature.
		body.dispose()
		body.eventDispatcher.remove(updateAction)
		val parent = parent
		if (parent != null && parent != null) {
			parent.removeChild(this)
		}
		if (script != null) {
			val script = script!!
			if (script.isRunning) {
				script.cancel()
			}
			this.script = null
		}
		super.doDispose()
	}

	protected open fun onUpdate() {

	}

	override var direction: Int
		get() = super.direction
		set(value) {
			super.direction = value
			// vx and vz both carry the direction sign.
			updateVx()
			updateVz()
		}

	override var scale: Float
		get() = super.scale
		set(value) {
			super.scale = value
			updateVx()
			updateVz()
			updateBodyScale()
		}

	open fun createPoint(): Point2 {
		return Point2(0f, 0f)
	}

	override fun doRemoved() {
		landscapeView.context.changeEvent.remove(eventListener)
		super.doRemoved()
	}

	protected open fun onSuspendChanged(day: Boolean) {

	}

	protected open fun onContextChanged(e: DeltaEvent) {
		if (isDisposed) return
		// The cast assumes change events carry a ContextDelta.
		val delta = e.delta as ContextDelta
		if(delta.allChanged || delta.lightChanged) {
			updateColorByDepth()
		}
	}

	companion object CreatureCompanion {
		@JvmField
		var instanceCount: Int = 0
	}

	private val eventListener = object: ObjectEventListener<DeltaEvent> {
		override fun onEvent(value: DeltaEvent) {
			onContextChanged(value)
		}
	}
}
