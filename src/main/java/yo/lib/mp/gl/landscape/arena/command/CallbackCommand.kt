/*
 * Runs its callback with the owning script during setup and finishes in that same call.
 */
package yo.lib.mp.gl.landscape.arena.command

import yo.lib.mp.gl.landscape.arena.ArenaScript

internal class CallbackCommand(private val callback: (ArenaScript) -> Unit) : Command() {
    override val name3 = "callback"

    override fun setup() {
        callback(state2)
        finish2()
    }
}
