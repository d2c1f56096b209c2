/*
 * Drives a man through a fixed sequence: a paused walk to initialType, then a random timer pause,
 * then a paused walk to finalType, and then the script finishes. The phase field is shared by both
 * listeners and tells which sub-script has just ended. Each listener removes itself from the
 * sub-script it handled, and a cancelled sub-script stops the sequence.
 */
package yo.nativeland.shared.town.man

import rs.core.event.ObjectEventListener
import rs.lib.mp.script.TimerScript
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.parts.creature.WalkBehavior
import kotlin.random.Random

class ScriptedCreatureBehavior(man: BaseMan) : ManScript(man) {
    var finalType = 0
    private val scriptListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            val script = o as Script
            script.onFinishSignal.removeListener(this)
            // Scripts that were cancelled rather than completed are ignored.
            if (script.isCancelled) return
            if (phase == 1) {
                phase = 2
                val intervalMs: Long = 1000
                // The delay is normally 1000 to 11000 ms, and with a 1% chance it is 10000 to
                // 110000 ms instead; for example, a draw of 0.5 gives 6000 ms or 60000 ms.
                var timeMs = (intervalMs + Random.nextDouble() * (intervalMs * 10)).toLong()
                if (Random.nextDouble() < 0.01) {
                    timeMs = (10000 + Random.nextDouble() * (intervalMs * 100)).toLong()
                }
                val delay = TimerScript(timeMs)
                delay.onFinishSignal.addListener(scriptDoneListener)
                runSubScript(delay)
                currentScript = delay
                return
            }
            if (phase == 3) {
                finish()
            }
        }
    }
    private var currentScript: TimerScript? = null
    private val scriptDoneListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            val delay = o as Script
            if (delay.isCancelled) return
            phase = 3
            checkNotNull(currentScript).onFinishSignal.removeListener(this)
            currentScript = null
            val walk = WalkBehavior(man)
            walk.targetX = finalType.toFloat()
            walk.paused = true
            walk.onFinishSignal.addListener(scriptListener)
            runSubScript(walk)
        }
    }
    private var phase = PHASE_WALKING

    /**
     * man.exited() runs only when the script ends without being cancelled.
     */
    override fun doDispose() {
        if (isCancelled) return
        man.exited()
    }

    override fun doStart() {
        man.bodyAccess.selectArmature("Profile")
        man.direction = 1
        phase = PHASE_WALKING
        val walk = WalkBehavior(man)
        walk.targetX = initialType.toFloat()
        walk.paused = true
        walk.onFinishSignal.addListener(scriptListener)
        runSubScript(walk)
    }

    var initialType = 0

    companion object {
        private const val PHASE_WALKING = 1
    }
}
