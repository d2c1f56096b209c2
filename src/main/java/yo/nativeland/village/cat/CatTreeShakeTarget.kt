/*
 * Describes a TREE-level target whose script is CatOnTree. It sets two slots and fixed offsets in
 * init. Because checkFinished always returns true, it counts as ready whenever it is checked.
 */
package yo.nativeland.village.cat

import rs.lib.mp.script.Script
import yo.nativeland.village.animal.TargetScriptAnimal
import yo.nativeland.village.map.VillageLevel
import yo.lib.mp.gl.landscape.arena.ArenaTarget

class CatTreeShakeTarget(private val script: CatBase): TargetScriptAnimal(VillageLevel.LevelId.TREE) {
    init {
        nodeId = 8
        zOffset = -3f
        offsets = arrayOf(-132f, -10f)
        nodes = arrayOf(
            ArenaTarget.TargetSlot(1, 2),
            ArenaTarget.TargetSlot(2, 1))
        immediate = true
        enabled = true
    }

    override fun checkFinished(): Boolean {
        return true
    }

    override fun createScript(): Script {
        return CatOnTree()
    }
}
