package yo.nativeland.village

import yo.lib.mp.gl.landscape.arena.ArenaLandscape

/**
 * The village's scene events (the arena's sceneState: milk bowl, road warnings, the bench
 * requests). The scripts add and remove their own listeners and events while they run; when the
 * arena is detached its scripts are gone, so [detach] drops what they left behind, and the next
 * attach starts with no stale listener and no stale persistent event.
 */
class VillageEventController(private val arena: ArenaLandscape) {
    fun detach() {
        arena.sceneState.clearListeners()
        arena.sceneState.clearPersistentEvents()
    }
}
