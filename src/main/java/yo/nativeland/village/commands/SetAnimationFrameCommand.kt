/*
 * Puts the actor's named animation on frame 0, either at once or as a task posted to the landscape
 * renderer's thread controller.
 */
package yo.nativeland.village.commands

import yo.lib.mp.gl.landscape.arena.command.Command

open class SetAnimationFrameCommand(private val animName: String) : Command() {
    private var frame: Int = 0
    private var threaded: Boolean = false

    fun setThreaded(threaded: Boolean) {
        this.threaded = threaded
    }

    override val name3: String get() {
        return "setAnimationFrame($animName)"
    }

    override fun setup() {
        // In threaded mode finish2 runs inside the posted task, so the command stays unfinished
        // until that task executes.
        if (this.threaded) {
            this.state2.arenaActor.getLandscape().renderer.threadController.post {
                this.state2.arenaActor.setAnimationFrame(this.animName, this.frame)
                finish2()
            }
        } else {
            this.state2.arenaActor.setAnimationFrame(this.animName, this.frame)
            finish2()
        }
    }
}
