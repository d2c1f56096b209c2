/*
 * A ScriptHuman base that never finishes by itself and instead fires a subclass action after a
 * random delay. scheduleRandomDelay sets a flag and adds the delay. When isAutoCompleting next
 * sees the flag, it clears it, runs runScheduledAction and reports true. onAiEnd starts the cycle
 * again.
 */
package yo.nativeland.village.grandpa

import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.random.WeightedRandom
import yo.lib.mp.gl.landscape.arena.ArenaResult
import yo.nativeland.village.GoHouseActor
import yo.nativeland.village.human.GoToGrandpaCommand
import yo.nativeland.village.human.ScriptHuman

abstract class RandomIdleActivity(id: String) : ScriptHuman(id) {
    private var rescheduleNeeded = false

    init {
        setAutoFinish(false)
    }

    private fun scheduleOnStart() {
        scheduleRandomDelay()
    }

    protected fun scheduleRandomDelay() {
        val minDelay = 1000L
        val maxDelay = 30000L
        // The delay is 1 to 30 s, or exactly 1 s in debug builds.
        var range = minDelay .. maxDelay
        if (CoreConfig.debug)
            range = minDelay .. minDelay
        rescheduleNeeded = true
        addDelay(range.random(Random))
    }

    protected fun addHumanActor() {
        val human = GoHouseActor()
        human.immediate = true
        val cmd = GoToGrandpaCommand(human)
        addScript(cmd)
    }

    fun reschedule() {
        scheduleRandomDelay()
    }

    protected fun pickRandomHuman(): ScriptHuman? {
        val candidates = getCandidateHumans()

        for (human in candidates) {
            // Each candidate gets this activity's actor before canMove is checked.
            human.actor = actor
        }

        val validHumans = candidates.filter { it.canMove() }.toTypedArray()

        // Humans are weighted by their speed
        val randomHuman = WeightedRandom(
            *validHumans.map { Pair(it.speed, it) }.toTypedArray()
        ).nextOrNull() as ScriptHuman?

        return randomHuman
    }

    protected abstract fun runScheduledAction()

    protected abstract fun getCandidateHumans(): Array<ScriptHuman>

    override fun resolveActivity(activityId: String): ArenaResult {
        return ArenaResult.REJECT
    }

    override fun isAutoCompleting(): Boolean {
        // The flag makes each scheduled delay trigger runScheduledAction exactly once.
        if (rescheduleNeeded) {
            rescheduleNeeded = false
            runScheduledAction()
            return true
        }
        return super.isAutoCompleting()
    }

    override fun onAiEnd() {
        super.onAiEnd()
        scheduleOnStart()
    }
}
