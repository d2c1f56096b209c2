package yo.nativeland.village.human

import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.nativeland.village.VillageArena

/**
 * A script a village human (grandpa, grandma) runs: one of their activities.
 */
abstract class ScriptHuman(id: String) : ArenaScript(id) {
    /**
     * The human running the script.
     */
    val human: HumanActor
        get() = actor as HumanActor

    /**
     * The village the human lives in.
     */
    val villageArena: VillageArena
        get() = arenaView as VillageArena
}
