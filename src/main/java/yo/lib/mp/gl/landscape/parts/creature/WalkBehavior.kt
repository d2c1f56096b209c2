/*
 * Walks a creature with the looping "walk" animation of the Profile armature. doStart faces the
 * behavior's own targetX and subscribes to skeleton events. On each such event unless paused, and
 * on every tick while paused, a creature that has passed targetX is snapped onto it and the
 * behavior finishes.
 */
package yo.lib.mp.gl.landscape.parts.creature

import yo.lib.mp.gl.landscape.parts.skeleton.dragon.DragonSkeleton

open class WalkBehavior(man: Creature): CreatureBehavior(man) {


	@JvmField
	var paused = false
	var targetX = Float.NaN

	private val dragonSkeleton: DragonSkeleton

	init {
		dragonSkeleton = DragonSkeleton(man, man.bodyAccess)
	}

	private fun updateDirection() {
		faceTarget()
	}

	private fun clampToTargetX() {
		if (!targetX.isNaN()) {
			if (creature.direction==1) {
				if (creature.worldX<targetX) {
					creature.worldX = targetX
					finish()
					return
				}
			}
			else {
				if (creature.worldX>targetX) {
					creature.worldX = targetX
					finish()
					return
				}
			}
		}
	}

	private fun onLoopComplete() {
		creature.controlPoint()
		if (!this.isRunning) return
		clampUnlessPaused()
	}

	private fun clampUnlessPaused() {
		if (paused) return
		clampToTargetX()
	}

	private fun faceTarget() {
		if (!targetX.isNaN()) {
			// Direction 2 when the target lies to the right, otherwise 1; clampToTargetX uses the
			// same convention.
			creature.direction = (if (targetX > creature.worldX) 2 else 1)
			creature.updateVx()
		}
	}

	override fun doFinish() {
		dragonSkeleton.event.remove(::onLoopComplete)
		if (isSuccess) {
			return
		}
		// Only a finish without success resets the flip.
		dragonSkeleton.setFlipped(false)
	}

	override fun doPlay(play: Boolean) {
		if (creature.isDisposed) return
		dragonSkeleton.setFlipped(play)
		if (play) {
			updateDirection()
		}
	}

	override fun doStart() {
		dragonSkeleton.switchArmature("Profile")
		dragonSkeleton.setAnimation(0, "walk", true)
		faceTarget()
		dragonSkeleton.setFlipped(play)
		dragonSkeleton.event.add(::onLoopComplete)
	}

	override fun doTick(msec: Long) {
		val man = creature
		val toHoldOnPress = man.toHoldOnPress
		if (toHoldOnPress && man.isPressed) {
			return
		}
		man.worldX += man.vx * msec.toFloat()
		if (!man.targetX.isNaN()) {
			// This eases size toward the creature's own targetX: size 1, targetX 2, walkSpeed
			// 0.01, 16 ms gives dt 0.16 and size 1.16; a step that would reach or pass the target
			// snaps size to it and clears targetX.
			val sign = if (man.size < man.targetX) man.walkSpeed else -man.walkSpeed
			val dt = sign * msec.toFloat()
			val delta = man.targetX - (man.size + dt)
			if (delta * dt > 0) {
				man.size += dt
			} else {
				man.size = man.targetX
				man.targetX = Float.NaN
			}
			man.updateVx()
		}
		if (paused) {
			clampToTargetX()
		}
	}
}
