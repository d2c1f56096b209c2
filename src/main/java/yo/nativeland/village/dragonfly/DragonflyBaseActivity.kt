package yo.nativeland.village.dragonfly

import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.nativeland.village.VillageArena

/**
 * Shared base for dragonfly arena scripts, providing typed access to the
 * dragonfly actor and village arena.
 */
abstract class DragonflyBaseActivity : ArenaScript("Dragonfly") {
    init {
        // Disabled here, so no dragonfly subclass needs to turn it off.
        cmdTransition.setEnabled(false)
    }

    val villageArena get() = arenaView as VillageArena

    val dragonfly get() = arenaActor as DragonflyActor
}
