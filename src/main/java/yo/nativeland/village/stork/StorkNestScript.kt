package yo.nativeland.village.stork

import yo.lib.mp.gl.landscape.arena.ArenaScript

/**
 * Script of the stork nest, it plays the nest idle animation.
 */
class StorkNestScript(private val host: StorksPart) : ArenaScript("StorkNestLife") {

    init {
        isBlocking = true
    }

    /**
     * Loops "idle_nest" as the nest's own animation on each think step.
     */
    override fun onThinkStep() {
        addPlayAnimation(idleAnimation, loop = true)
    }

    companion object {
        private const val idleAnimation = "idle_nest"
    }
}
