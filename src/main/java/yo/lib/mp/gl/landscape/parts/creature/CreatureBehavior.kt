/*
 * Script base giving behaviors typed access to their creature.
 */
package yo.lib.mp.gl.landscape.parts.creature

import rs.lib.mp.gl.actor.Actor2dScript

abstract class CreatureBehavior(creature: Creature) : Actor2dScript(creature) {
	@JvmField
	var creature = creature
}
