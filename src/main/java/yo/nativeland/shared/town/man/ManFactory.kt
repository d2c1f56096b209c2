/*
 * Builds a new street creature for an armature name, bound to the given context. ManGenerator
 * calls it through createMan and casts the result to BaseMan.
 */
package yo.nativeland.shared.town.man

import yo.nativeland.shared.town.cat.Cat
import yo.nativeland.shared.town.creature.StreetCreature
import yo.nativeland.shared.town.creature.StreetCreatureContext
import yo.nativeland.shared.town.dog.Dog
import yo.nativeland.shared.town.man.moroz.MorozCreature

/**
 * Makes the street's creatures by their armature name.
 */
object ManFactory {
    @JvmStatic
    fun create(context: StreetCreatureContext, kind: String): StreetCreature {
        // Every call makes a new creature; any name outside the six listed throws
        // IllegalArgumentException with the name in its message.
        return when (kind) {
            "gentleman" -> Gentleman(context)
            "woman" -> WomanCreature(context)
            "boy" -> BoyCreature(context)
            "moroz" -> MorozCreature(context)
            "cat" -> Cat(context)
            "dog" -> Dog(context)
            else -> throw IllegalArgumentException("unknown creature, kind=$kind")
        }
    }
}
