package yo.lib.mp.gl.landscape.parts.creature

import rs.lib.mp.color.HslColor
import rs.lib.mp.dragonBones.ArmatureController
import rs.lib.mp.dragonBones.ArmatureFactory
import kotlin.math.abs

/**
 * Drives the armature inside the creature's container; the creature itself is not kept.
 */
abstract class CreatureBody (creature: Creature, armatureFactory: ArmatureFactory): ArmatureController(creature.container) {

	protected var tint = HslColor()

	companion object BodyCompanion  {
	}

	init {
		this.armatureFactory = armatureFactory
		creature.container.name = "body"
	}

	/**
	 * Loops the named animation on the active armature; armatures selected later start it too.
	 */
	fun playAnimation(name: String) {
		setTrackName(name)
		activeArmature?.animation?.playAnimation(name)
	}

	/**
	 * Poses the active armature at its current animation time.
	 */
	fun update() {
		activeArmature?.advanceTime(0)
	}

	/**
	 * Mirrors the body horizontally.
	 */
	fun setFlipped(flipped: Boolean) {
		display.scaleX = abs(display.scaleX) * (if (flipped) -1f else 1f)
	}
}
