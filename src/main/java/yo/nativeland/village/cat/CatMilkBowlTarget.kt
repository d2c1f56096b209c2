package yo.nativeland.village.cat

import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.nativeland.village.MilkBowl
import yo.nativeland.village.animal.TargetScriptAnimal
import yo.nativeland.village.map.VillageLevel

/**
 * Bowl spot on the bench with three slots. The cat stops on arrival.
 */
class CatMilkBowlTarget(private val script: CatBase): TargetScriptAnimal(VillageLevel.LevelId.BENCH) {

    init {
        nodeId = 2
        zOffset = MilkBowl.ZOffset
        offsets = arrayOf(2f, 78f)
        nodes = arrayOf(
            ArenaTarget.TargetSlot(1),
            ArenaTarget.TargetSlot(2),
            ArenaTarget.TargetSlot(3, 2)
        )
        isImmediate = true
        isEnabled = true
        isStopOnArrive = true
    }

    private val milkBowl: MilkBowl
        get() = script.villageArena.milkBowl

    override fun checkAvailable(): Boolean {
        // Requires an attached bowl that is not already active; milk level is checked by the
        // caller.
        return milkBowl.isAttached && !milkBowl.isActive()
    }

    override fun createScript(): Script {
        return MilkBowlScript()
    }

    override fun toString(): String {
        return "TargetCatMilkBowl"
    }
}
