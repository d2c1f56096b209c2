/*
 * Shows a country flag on a pole inside a landscape part, with the country resolved from the
 * current location info. A texture task is made per country code, and its finish listener swaps in
 * the new flag, or doAttach builds it later from the preload task. A location listener, registered
 * only while attached, hides the flag or starts a load for a new code. Recoloring follows context
 * changes and combines a white tint with the context's distance-based transform.
 */
package yo.nativeland.shared.effects.flag

import rs.core.CoreConfig
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.log
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.TimeoutTask
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.gl.physics.PhysicsFlag
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.TextureHolder
import yo.core.location.LocationDelta
import yo.lib.mp.gl.core.AppdataTextureTask
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class FlagEffect(name: String, scale: Float) : LandscapePart(name) {
	/**
	 * Latest texture task; doAttach reads its texture and onDispose cancels it.
	 */
	private var preloadTask: TextureHolder? = null
	var flag: PhysicsFlag? = null
		private set
	/**
	 * Code of the shown or loading flag; a location change only triggers a load when the resolved
	 * code differs from it.
	 */
	private var currentCode: String? = null
	/**
	 * y of flag in stopped state
	 */
	@JvmField
	var baseY = 0f
	private var animator: FlagAnimator? = null

	@JvmField
	var flagHeight = 40f

	/**
	 * Height of the pole's top over the ground line (the flag hangs from it).
	 */
	@JvmField
	var poleHeight = 0f
	private var poleWidth = 2.5f
	private var poleColor = 0xaaaaaa
	private var tintAmount: Float = 0.25f
	private val colorTransform = ColorUtil.createColorTransform()

	init {
		setScale(scale)
	}

	internal class TextureLoadedListener(
		private val task: AppdataTextureTask,
		private val effect: FlagEffect, private val code: String
	) : ObjectEventListener<TaskEvent> {
		private fun createTexture(texture: MpTexture) {
			if (texture.isDisposed) return
			texture.create()
		}

		override fun onEvent(value: TaskEvent) {
			// A failed or timed-out load leaves any current flag in place.
			if (!task.isSuccess) return

			val texture = task.texture as MpTexture
			effect.getContext().renderer.queueOnGlThread { createTexture(texture) }
			if (effect.flag != null) {
				effect.removeFlag()
			}
			effect.currentCode = code
			// When detached, the flag is not built here; doAttach builds it later from
			// preloadTask's texture.
			if (effect.isAttached) {
				effect.buildFlag(texture)
			}
		}
	}

	private fun buildFlag(texture: MpTexture) {
		val effectContainer = getContainer()
		val scale = getVectorScale()

		val pole = Quad()
		// Pole spans from scaled base y minus scaled height to zero, e.g. poleHeight 100, baseY
		// 20, scale 1 gives y = -80 and length 80.
		pole.y = getScaledBaseY().toFloat() - getScaledHeight()
		pole.setSize(poleWidth * scale, getScaledHeight().toFloat() - getScaledBaseY())
		pole.color = poleColor
		effectContainer.addChild(pole)


		val height = (flagHeight * scale).toInt()
		// Width keeps the texture's aspect ratio: flagHeight 40 at scale 1.5 gives height 60, and
		// a 256x128 texture gives width 60 * 256 / 128 = 120.
		val width = ((texture.width * height).toFloat() / texture.height).toInt()
		val windSpeed = getContext().windSpeed
		val flag = PhysicsFlag(texture)
		flag.y = getScaledBaseY().toFloat() - getScaledHeight()
		flag.setFlagSize(width, height)
		flag.setWindSpeed(windSpeed)
		effectContainer.addChild(flag)
		this.flag = flag
		updateColor()

		if (getContext().momentEvent.isHoliday(5) && getContext().isValidated) {
			animator = FlagAnimator(this)
			animator?.start()
		}
	}

	private fun createTextureTask(code: String): TextureHolder {
		val url = "flag/256/$code.png"
		// The third argument works out to seven days in milliseconds.
		val task = AppdataTextureTask(getContext().renderer, url, 1000L * 60 * 60 * 24 * 7)
		task.priority = 4
		task.onFinishSignal.addOnce(TextureLoadedListener(task, this, code))
		return task
	}

	/**
	 * Debug and test builds always get "us"; otherwise a missing info or code also falls back to
	 * "us".
	 */
	private fun resolveCountryCode(): String {
		if (CoreConfig.isDebug || CoreConfig.isTest) {
			return "us"
		}

		return getContext().locationState.getCurrentInfo()?.getCountryCode() ?: "us"
	}

	private fun isFlagDisabled(): Boolean {
		// With no current location info the flag counts as disabled.
		return getContext().locationState.getCurrentInfo()?.isFlagHidden() ?: true
	}

	private fun loadFlag(code: String) {
		// The previous task is cancelled before a new one starts.
		preloadTask?.cancel()
		currentCode = code
		val task = createTextureTask(code)
		task.start()
		preloadTask = task
	}

	/**
	 * Callers must check that a flag exists first, since a missing flag throws. Clearing the
	 * container removes both the pole and the flag.
	 */
	private fun removeFlag() {
		if (flag == null) {
			throw IllegalStateException("myFlag is null")
		}
		animator?.stop()
		animator = null

		getContainer().removeChildren()
		this.flag = null
		currentCode = null
	}

	override fun doDetach() {
		log("doDetach(), this=$this")
		getContext().locationState.dispatcher.remove(locationListener)
		if (flag != null) {
			removeFlag()
		}
	}

	override fun doAttach() {
		log("doAttach(), this=$this")
		val preloadTask = this.preloadTask
		// Only a finished, successful preload yields a flag here.
		if (preloadTask != null && preloadTask.isSuccess) {
			val texture = preloadTask.texture as MpTexture
			buildFlag(texture)
		}

		getContext().locationState.dispatcher.add(locationListener)
	}

	override fun createPreloadTask(): Task2? {
		if (isFlagDisabled()) return null

		log("createPreloadTask(), this=$this")
		val code = resolveCountryCode()
		currentCode = code
		val task = createTextureTask(code)
		preloadTask = task
		// The texture task is wrapped in a TimeoutTask with keepError set; preloadTask keeps the
		// inner task so doAttach can use its texture afterwards.
		return TimeoutTask(500, task).also {
			it.keepError = true
		}
	}

	override fun onDispose() {
		log("onDispose(), this=$this")
		preloadTask?.let {
			it.cancel()
			preloadTask = null
		}
	}

	override fun doContextChange(delta: ContextDelta) {
		// Recolors only when a flag exists and the change covers everything, weather or light.
		if (flag == null || (!delta.allChanged && !delta.weatherChanged && !delta.lightChanged)) {
			return
		}
		updateColor()
	}

	private fun updateColor() {
		val windSpeed = getContext().windSpeed
		val flag = this.flag ?: throw IllegalStateException("Required value was null.")
		// Needs both the flag and the part's display object, so it only runs after buildFlag has
		// set the flag.
		val stage = this.dob ?: throw IllegalStateException("Required value was null.")
		flag.windSpeed = windSpeed
		val colorTransform = stage.requestColorTransform()
		ColorUtil.setTint(colorTransform, 0xffffff, tintAmount)
		getContext().findColorTransform(this.colorTransform, getDistance())
		// The stage transform is a white tint of tintAmount, multiplied by the context's transform
		// for this part's distance.
		ColorUtil.multiply(colorTransform, this.colorTransform, colorTransform)
		stage.applyColorTransform()
	}

	private val locationListener = object : ObjectEventListener<Any?> {
		override fun onEvent(value: Any?) {
			val delta = (value as DeltaEvent).delta as LocationDelta
			// Ignores deltas that change neither the location nor its info.
			if (!delta.locationChanged && delta.infoChanged == null) return
			val flagDisabled = isFlagDisabled()
			if (flagDisabled) {
				if (flag!=null) {
					removeFlag()
				}
				return
			}

			val code = resolveCountryCode()
			if (currentCode == code) return
			loadFlag(code)
		}
	}

	/**
	 * Truncates to an int after scaling, e.g. 45 * 1.5 = 67.5 becomes 67.
	 */
	fun getScaledHeight() = (poleHeight*getVectorScale()).toInt()

	fun getScaledBaseY(): Int {
		return (baseY * getVectorScale()).toInt()
	}
}
