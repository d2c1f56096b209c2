package yo.nativeland.village.human

import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.Fight

/**
 * Runs its actor's side of an interaction (the village debug scenes): on start the actor takes the
 * interaction's name as its activity and the part joins the interaction, which starts once both
 * parts have joined when the part waits for its partner, at once otherwise.
 */
class HumanPartScript(private val part: Fight.Part) : ArenaScript("part") {
    private var interactionName: String? = null
    private var waitForPartner = false

    fun setInteractionName(name: String) {
        interactionName = name
    }

    fun setWaitForPartner(value: Boolean) {
        waitForPartner = value
    }

    override fun onEnterHook() {
        super.onEnterHook()
        interactionName?.let { arenaActor.activity = it }
        part.join(waitForPartner)
    }
}
