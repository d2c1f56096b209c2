package yo.nativeland.village.ufo

import yo.lib.mp.gl.landscape.arena.ArenaScript

abstract class UfoArena(id: String) : ArenaScript(id) {
    companion object {

    }

    init {
        // The landscape view is hidden as soon as any UFO arena is constructed.
        landscapeView.setVisible(false)
    }

    override fun onEnterHook() {
        super.onEnterHook()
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
