/*
 * On entry, this script applies its target to the actor, starts a BaseVillageActivity target's own
 * script with the same flag mask, and then processes the command queue.
 */
package yo.nativeland.village.commands

import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.nativeland.village.BaseVillageActivity

class EnterTargetCommand(private val target: ArenaTarget) : ArenaScript("enter_target") {

    override fun onEnterHook() {
        target.applyTo(arenaActor)

        if (target is BaseVillageActivity) {
            // start the target's own script with this script's flags
            val script = target.buildScript(arenaActor) as ArenaScript
            script.flagMask = flagMask
            addScript(script)
        }

        commandQueue.processQueue()
    }

}
