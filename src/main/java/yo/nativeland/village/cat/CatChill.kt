/*
 * A resting sub-script: each think step adds either a sit scene or a lie scene with equal odds. On
 * entry, a standing cat may first get a CatRandomActor. CatFishing runs it with that entry step
 * turned off.
 */
package yo.nativeland.village.cat

import kotlin.random.Random
import rs.core.random.RandomUtils
import yo.lib.mp.gl.landscape.arena.ArenaResult
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.cat.lie.LieRandom
import yo.nativeland.village.cat.sit.CatSitActor

class CatChill : CatBase("CatChill") {
    private var chillEnabled = true
    private var idleChance = 0.5f

    override fun onThinkStep() {
        val weight = 0.5f
        RandomUtils.runRandomWeighted(
            weight to { this.startSitScene(this) },
            weight to { this.startLieScene(this) }
        )
        // With idleChance 0.5, half of the steps also call processQueue right away.
        if (Random.nextFloat() < idleChance) {
            commandQueue.processQueue()
        }
    }

    override fun onEnterHook() {
        if (!chillEnabled) return
        if (cat.pose == AnimalPose.STAND && Random.nextFloat() < 0.5f) {
            addScript(CatRandomActor())
        }
    }

    private fun startSitScene(script: CatChill) {
        script.addScript(CatSitActor())
    }

    private fun startLieScene(script: CatChill) {
        script.addScript(LieRandom())
    }

    /**
     * Declines every activity request.
     */
    override fun resolveActivity(activityId: String): ArenaResult {
        return ArenaResult.PASS
    }

    fun setChillEnabled(value: Boolean) {
        chillEnabled = value
    }
}
