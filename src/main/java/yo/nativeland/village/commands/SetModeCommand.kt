/*
 * Makes the actor visible and switches its mode: "walk" and "run" start the matching movement, any
 * other string becomes the arena actor's activity type, and the command then finishes at once.
 */
package yo.nativeland.village.commands

import yo.lib.mp.gl.landscape.arena.command.Command

class SetModeCommand(
    private val mode: String
) : Command() {

    private val myName = "setMode($mode)"

    override val name3: String get() {
        return myName
    }

    override fun setup() {
        this.state2.actor.isVisible = true
        if (this.mode == "walk") {
            this.state2.startWalking()
        } else if (this.mode == "run") {
            this.state2.startRunning()
        } else {
            this.state2.arenaActor.activityType = this.mode
        }
        finish2()
    }
}
