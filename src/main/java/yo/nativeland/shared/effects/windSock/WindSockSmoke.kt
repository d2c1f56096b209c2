/*
 * Drives a wind sock clip and its smoke particles from a wind speed. setWindSpeed stores the
 * speed, retunes the shared InterpolatedValue in applyWind, then recomputes the pose in
 * updateSmoke. Every later change event of that value calls updateSmoke again through
 * sockListener. The clip's rotation follows the interpolated value, the particle count follows the
 * raw speed, and the emitter is shown only while the interpolated value is enabled.
 */
package yo.nativeland.shared.effects.windSock

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import rs.core.CoreConfig
import rs.core.MathUtil
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.pixi.ClipEmitter
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.FrameSequenceTexture
import yo.lib.mp.gl.landscape.parts.wind.InterpolatedValue

class WindSockSmoke(container: DisplayObjectContainer, sockMc: FrameSequenceTexture) {
	private val sockClip: FrameSequenceTexture
	private val smokeEmitter: ClipEmitter
	private var windSpeed = 0f
	private val sockListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
		override fun onEvent(e: Any?) {
			updateSmoke()
		}
	}
	private val windEffect = InterpolatedValue()

	private fun updateSmoke() {
		val alpha = windEffect.getValue()
		val qa = 1.7f
		// Bend grows with the square of the value and is capped at 90 degrees; e.g. value 5 gives
		// 42.5, so rotation is 47.5 degrees, and from about 7.3 on the sock lies flat at 0.
		var angleDelta = min(90f, alpha * alpha * qa)
		if (alpha < 0) {
			angleDelta = -angleDelta
		}
		val rotation = (90f - angleDelta) * PI / 180
		sockClip.rotation = rotation.toFloat()
		val particleCount = MathUtil.interpolate(abs(windSpeed), 2f, 12f, 0f, 100f).toInt()
		// A zero count keeps the previous one, so light wind leaves the last or the initial count
		// in place.
		if (particleCount != 0) {
			smokeEmitter.particleCount = (particleCount / CoreConfig.coarseness).toInt()
		}
		updateVisibility()
	}

	private fun applyWind() {
		val cursorWindSpeed = windSpeed
		val speed = abs(cursorWindSpeed)
		val effect = windEffect
		effect.setValue(cursorWindSpeed)
		// For windSpeed -10: range 2, scale 1.5, curve (0.375, 1.5).
		effect.setRange(speed / 5)
		val intensity = abs((5 + speed) / 10)
		val scale = intensity
		effect.setCurve(InterpolatedValue.QuadraticCurve(scale / 4, scale))
	}

	private fun updateVisibility() {
		val visibility = windEffect.isEnabled()
		smokeEmitter.isVisible = visibility
	}

	fun dispose() {
		windEffect.changeEvent.remove(sockListener)
		windEffect.stop()
		smokeEmitter.dispose()
	}

	fun setVisible(visible: Boolean) {
		windEffect.setEnabled(visible)
		updateVisibility()
	}

	/**
	 * Sets speed of wind
	 */
	fun setWindSpeed(windSpeed: Float) {
		if (windSpeed.isNaN()) {
			severe("Smoke.setWindSpeed(), windSpeed is Float.NaN")
			return
		}
		if (this.windSpeed == windSpeed) return
		this.windSpeed = windSpeed
		applyWind()
		updateSmoke()
	}

	init {
		windEffect.setRate(25f)
		windEffect.changeEvent.add(sockListener)
		sockClip = sockMc
		// A child named sock_mc is swapped for the clip at the same index so draw order is kept.
		val clipHolder = container.getChildByNameOrNull("sock_mc")
		if (clipHolder != null) {
			val index = container.children.indexOf(clipHolder)
			container.removeChild(clipHolder)
			container.addChildAt(sockMc, index)
			sockMc.name = "sock_mc"
		}
		sockMc.stop()
		smokeEmitter = ClipEmitter(sockMc)
		smokeEmitter.isEnabled = true
		smokeEmitter.particleCount = (20f / CoreConfig.coarseness).toInt()
		applyWind()
		updateSmoke()
		updateVisibility()
	}
}
