package yo.nativeland.village.commands

import yo.lib.mp.gl.landscape.arena.command.Command
import yo.nativeland.village.VillageArena

/**
 * Finishes on the first update where the door controller is ready. The arena must be a
 * VillageArena, or the cast throws.
 */
class WaitDoorCommand : Command() {
    override fun getName(): String {
        return commandName
    }

    private val commandName = "waitDoor"

    public override fun setup() {}
    public override fun update(dt: Float) {
        val arena = state.arenaView as VillageArena
        if (arena.doorController.isReady) {
            finish()
        }
    }
}
