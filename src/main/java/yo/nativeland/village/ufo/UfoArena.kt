package yo.nativeland.village.ufo

import yo.lib.mp.gl.landscape.arena.ArenaScript

abstract class UfoArena(id: String) : ArenaScript(id) {
    companion object {

    }

    override fun onEnterHook() {
        super.onEnterHook()
        // The UFO, hidden until a script shows it, is shown as the script enters with its actor.
        prepareSpawn()
        buildArena()
    }

    /** Queues the UFO's flight as the script starts. */
    protected open fun buildArena() {
    }

    /**
     * Throws if the script's actor is not a Ufo.
     */
    val ufo: Ufo get() = actor as Ufo
}
