package yo.nativeland.village.commands

import yo.lib.mp.gl.landscape.arena.command.Command
import yo.nativeland.village.VillageArena

/**
 * Waits for the village arena's door controller: setup does nothing, and update2 checks on each
 * call and finishes once the controller is idle.
 */
class WaitDoorCommand : Command() {
    override val name3: String get() {
        return commandName
    }

    private val commandName = "waitDoor"

    public override fun setup() {}
    public override fun update2(dt: Float) {
        val arena = state2.arenaView as VillageArena
        if (arena.doorController.isIdle()) {
            finish2()
        }
    }
}
