/*
 * Describes a BENCH-level target beside grandma with a fixed node, offsets and direction. It
 * reports finished while the "grandma_bench" event is active, and reaching it runs CatGrandmaPet.
 */
package yo.nativeland.village.cat

import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.nativeland.village.animal.TargetScriptAnimal
import yo.nativeland.village.map.VillageLevel

class CatGrandmaBenchTarget(private val script: CatBase): TargetScriptAnimal(VillageLevel.LevelId.BENCH) {
    init {
        nodeId = 34
        zOffset = 40f
        offsets = arrayOf(0f, 97.5f)
        direction = 1
        nodes = arrayOf(ArenaTarget.TargetSlot(1))
        immediate = true
        enabled = true
    }

    override fun checkFinished(): Boolean {
        return script.eventDispatcher.hasActiveEvent("grandma_bench")
    }

    override fun createScript(): Script {
        return CatGrandmaPet()
    }

}
