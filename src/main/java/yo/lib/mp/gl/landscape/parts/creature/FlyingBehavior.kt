/*
 * Moves a released creature vertically toward limitY while it sways, then finishes. doStart
 * suspends the creature and installs a custom transform that doTick rebuilds each frame; doFinish
 * removes it and puts back the saved rotation.
 */
package yo.lib.mp.gl.landscape.parts.creature

import rs.lib.mp.pixi.MatrixUtils
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal class FlyingBehavior(creature: Creature, private val limitY: Float): CreatureBehavior(creature) {

	private var phase = 0f
	private var rotationRadians = 0f
	private var savedRotation = Float.NaN

	private fun applyCustomTransform() {
		val body = creature
		val localY = (creature.point.values[1]) - body.pivotY
		val m = checkNotNull(creature.customTransform)
		val bodyCX: Float = body.scaleX
		val bodyCY: Float = body.scaleY
		MatrixUtils.resetAffine(m)
		MatrixUtils.scale(m, bodyCX, bodyCY)
		// The rotation sits between opposite translations by localY, so it turns about that offset
		// rather than the origin.
		MatrixUtils.translate(m, 0f, -localY)
		MatrixUtils.rotate(m, sin(rotationRadians), cos(rotationRadians))
		MatrixUtils.translate(m, 0f, localY)
		MatrixUtils.translate(m, body.screenX, body.getScreenY())
		body.customTransformUpdated()
	}

	override fun doFinish() {
		// Undoes everything doStart changed, including the saved rotation.
		creature.suspended =  false
		creature.customTransform = null
		creature.rotation = savedRotation
	}

	override fun doStart() {
		val a = checkNotNull(creature.bodyAccess.activeArmature)
		val animations = a.animation
		savedRotation =  creature.rotation
		creature.customTransform = MatrixUtils.identity3x3()
		animations.playOnce("default")
		creature.suspended =  true
		applyCustomTransform()
	}

	override fun doTick(msec: Long) {
		// Each tick adds msec·π/1000 modulo π, about 0.05 rad for 16 ms; the sway is sin(phase)
		// times 5 degrees.
		phase += (msec*PI/1000%PI).toFloat()
		rotationRadians = (sin(phase)*5 * PI/180).toFloat()
		applyCustomTransform()
		val sign = if (creature.projector != null) -1f else 1f
		val speed = 160.0f*sign
		val newWorldY = creature.worldY + (speed.toFloat()*creature.speed*msec.toFloat())/1000
		// Stop once limitY is reached in the direction of travel
		val testValue = if (newWorldY < limitY) 1 else 0
		// With a projector (sign -1) it clamps once newWorldY drops below limitY; without one,
		// once newWorldY is at or above limitY.
		val doClamp = (if (sign < 0) 1 else 0) == testValue
		val k = if (doClamp) limitY else newWorldY
		creature.worldY = k
		if (creature.controlled) {
			val windSpeed = creature.landscapeView.context.windSpeed
			// Drift grows with the square of wind speed and keeps its sign: wind 5 over 100 ms
			// moves 1.0.
			var dWind = windSpeed*windSpeed*0.4f*msec/1000
			if (windSpeed < 0) dWind = -dWind
			creature.worldX += dWind
		}
		if (doClamp) finish()
	}
}
