/*
 * Targets a bench spot beside one elder villager. The dog is placed next to that villager's seat
 * offset, faces the target through slot 1 and runs DogHumanInteraction. checkFinished follows that
 * villager's bench event on the roam script's dispatcher.
 */
package yo.nativeland.village.dog

import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.nativeland.village.BenchNames
import yo.nativeland.village.ElderVillager
import yo.nativeland.village.animal.TargetScriptAnimal
import yo.nativeland.village.controllers.VillageActorOffsets
import yo.nativeland.village.map.VillageLevel.LevelId

class DogHumanBench(
    private val human: ElderVillager,
    private val script: DogBase) : TargetScriptAnimal(LevelId.BENCH) {

    /**
     * The dog's offset is the villager's VillageActorOffsets entry shifted by 18.
     */
    private fun calcBenchOffset(p: ElderVillager): Float {
        return VillageActorOffsets.offsets.getValue(p) + 18
    }

    init {
        nodeId = 34
        radius = 50f
        offsets = arrayOf(0f, calcBenchOffset(human))
        direction = 1
        nodes = arrayOf(ArenaTarget.TargetSlot(1))
        setFaceTarget(true)
        setExclusive(true)
    }

    protected override fun createScript(): Script {
        return DogHumanInteraction(human)
    }

    protected override fun checkFinished(): Boolean {
        return script.eventDispatcher.hasActiveEvent(BenchNames.getBenchName(human))
    }

    companion object {

    }
}
