package yo.nativeland.village.dog

import rs.lib.mp.script.Script
import yo.nativeland.village.animal.TargetScriptAnimal
import yo.nativeland.village.map.VillageLevel.LevelId

class DogBenchMusic(private val script: DogBase): TargetScriptAnimal(LevelId.BENCH) {
    init {
        // Same object id 34, radius and exclusivity as DogHumanBench, so the two targets cannot be
        // taken at once.
        setObjectId(34)
        radius = 50f
        offsets = arrayOf(-180f, 100f)
        setFaceTarget(false)
        setExclusive(true)
    }

    protected override fun createScript(): Script {
        return SitStandDog()
    }

    protected override fun checkFinished(): Boolean {
        return script.eventDispatcher.hasActiveEvent("music_play")
    }
}
