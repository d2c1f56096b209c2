package yo.nativeland.village.human

import yo.lib.mp.gl.landscape.arena.ArenaScript

/**
 * A script a village human (grandpa, grandma) runs: one of their activities.
 */
abstract class ScriptHuman(id: String) : ArenaScript(id) {
}
