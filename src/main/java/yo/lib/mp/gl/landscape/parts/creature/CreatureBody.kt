package yo.lib.mp.gl.landscape.parts.creature

import rs.lib.mp.color.RgbColor
import rs.lib.mp.dragonBones.ArmatureController
import rs.lib.mp.dragonBones.ArmatureFactory

/**
 * Drives the armature inside the creature's container; the creature itself is not kept.
 */
abstract class CreatureBody (creature: Creature, armatureFactory: ArmatureFactory): ArmatureController(creature.container) {

	protected var tint = RgbColor()

	companion object BodyCompanion  {
	}

	init {
		this.armatureFactory = armatureFactory
		creature.container.name = "body"
	}
}
