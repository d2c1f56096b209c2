/*
 * Describes the cat's fishing spot as a TREE-level target. Its placement is fixed from the season
 * when the target is built, it counts as finished while the "fishing" event is active, and
 * reaching it runs CatFishing.
 */
package yo.nativeland.village.cat

import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.nativeland.village.animal.TargetScriptAnimal
import yo.nativeland.village.map.VillageLevel

class CatFishingTarget(private val script: CatBase): TargetScriptAnimal(VillageLevel.LevelId.TREE) {
    init {
        val season = script.landscapeContext.context.momentEvent.getSeasonId()
        nodeId = 18
        // The season is read once in init, so this instance keeps either the winter offsets (-42
        // z, -130 x) or the offsets used for every other season (-10, -140).
        zOffset = (if (season == "winter") -42f else -10f)
        val px = if (season == "winter") -130f else -140f
        offsets = arrayOf(px, 0f)
        direction = 2
        nodes = arrayOf(ArenaTarget.TargetSlot(1))
        immediate = true
        enabled = true
    }

    override fun checkFinished(): Boolean {
        return script.eventDispatcher.hasActiveEvent("fishing")
    }

    override fun createScript(): Script {
        return CatFishing()
    }

}
