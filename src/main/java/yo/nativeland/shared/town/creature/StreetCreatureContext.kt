/*
 * Builds a creature context from a StreetLife, taking its view, landscape and DragonBones
 * factories; checkNotNull throws IllegalStateException when dragonBonesContext is null.
 */
package yo.nativeland.shared.town.creature

import yo.lib.mp.gl.landscape.parts.creature.CreatureContext
import yo.nativeland.shared.town.street.StreetLife

class StreetCreatureContext(val streetLife: StreetLife): CreatureContext() {
    init {
        landscape = streetLife.view
        environment = streetLife.landscape
        armatureFactoryCollection = checkNotNull(streetLife.dragonBonesContext)
    }

}
