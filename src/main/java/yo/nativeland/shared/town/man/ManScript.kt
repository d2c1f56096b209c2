/*
 * Base for behaviours that keep their creature as a reassignable BaseMan.
 */
package yo.nativeland.shared.town.man

import yo.lib.mp.gl.landscape.parts.creature.CreatureBehavior

abstract class ManScript(man: BaseMan) : CreatureBehavior(man) {
    var man = man
}
