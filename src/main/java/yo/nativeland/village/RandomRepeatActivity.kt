package yo.nativeland.village

import kotlin.random.Random
import yo.lib.mp.gl.landscape.arena.ArenaResult
import yo.lib.mp.gl.landscape.arena.ArenaScript

abstract class RandomRepeatActivity : ArenaScript("randomRepeat") {

    private var spawnChance = 0.5f
    private var spawnRate = 1f
    private var repeatCount = 0
    @JvmField var minRepeats = 1
    private var maxRepeats = 50

    override fun resolveActivity(activityId: String): ArenaResult {
        return ArenaResult.PASS
    }

    override fun isAutoCompleting(): Boolean {
        // Each call counts one repeat. The activity finishes once the count passes minRepeats and
        // the random draw is below spawnChance / spawnRate, or once it passes maxRepeats. With the
        // defaults it can end on the 2nd call at the earliest and always ends by the 51st.
        repeatCount++
        val done = (repeatCount > minRepeats && Random.Default.i() < spawnChance / spawnRate) || repeatCount > maxRepeats
        // The command queue is processed only on the call that reports completion.
        if (done) commandQueue.processQueue()
        return done
    }

    protected fun setMinRepeats(count: Int) {
        minRepeats = count
    }

    fun getSpawnChance(): Float = spawnChance

    fun setSpawnChance(value: Float) {
        spawnChance = value
    }
}
