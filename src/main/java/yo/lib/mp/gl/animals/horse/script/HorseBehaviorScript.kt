/*
 * Runs the horse's idle behaviour as a chain of child scripts: graze, then a walk sequence, then
 * graze, turn or walk again. Each next step is chosen at random when the previous child finishes.
 * A cancelled child ends the chain, because no follow-up gets attached. While running, the script
 * also listens to control points and starts a turn when the horse is past a set bound with
 * direction 1 (left bound) or 2 (right bound).
 */
package yo.lib.mp.gl.animals.horse.script

import kotlin.random.Random
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.lib.mp.script.Script
import rs.lib.mp.script.SeriesScript
import yo.lib.mp.gl.animals.horse.HorseActor

class HorseBehaviorScript(horse: HorseActor) : HorseScript(horse) {
    /**
     * NaN means there is no bound on that side, and checkBeyondBounds skips it.
     */
    private var leftBound = Float.NaN
    private var rightBound = Float.NaN

    /**
     * Runs a head pose change (mode 4 when headDown, else 3) and then a walk, as one series.
     * walkFrame is randomInt(1, 7) head-down or randomInt(2, 20) otherwise, and chooseAfterWalk
     * picks what follows.
     */
    private fun startWalkSequence(headDown: Boolean) {
        val walkFrame = if (headDown) RandomUtils.randomInt(1, 7) else RandomUtils.randomInt(2, 20)
        val sequence = SeriesScript()

        val headDownScript = HeadDownScript(horse)
        headDownScript.mode = if (headDown) 4 else 3
        sequence.add(headDownScript)

        val walkScript = WalkScript2(horse)
        walkScript.setWalkFrame(walkFrame)
        sequence.add(walkScript)

        attachChild(sequence, { childScript -> chooseAfterWalk(childScript) })
    }

    private fun startIdle() {
        val grazeScript = GrazeScript(horse)
        // The delay is usually 2 to 5 s. About 2.5% of idles get 20 to 30 s instead. toLong
        // truncates to whole milliseconds.
        grazeScript.setTimerDelay((RandomUtils.randomFloat(2f, 5f) * 1000).toLong())
        if (Random.nextFloat() < 0.025f) {
            grazeScript.setTimerDelay((RandomUtils.randomFloat(20f, 30f) * 1000).toLong())
        }
        attachChild(grazeScript, { childScript -> chooseAfterGraze(childScript) })
    }

    private fun checkBeyondBounds(): Boolean {
        val horse = horse
        return (!java.lang.Float.isNaN(leftBound) && horse.worldX < leftBound && horse.direction == 1) ||
            (!java.lang.Float.isNaN(rightBound) && horse.worldX > rightBound && horse.direction == 2)
    }

    /**
     * The two draws are separate. About 2.5% of cases turn, then 5% of the rest walk head-up again
     * (about 4.9% overall), and the remaining 92.6% graze.
     */
    private fun chooseAfterWalk(childScript: Script) {
        if (childScript.isCancelled) {
            return
        }
        when {
            Random.nextFloat() < 0.025f -> startTurn()
            Random.nextFloat() < 0.05f -> startWalkSequence(false)
            else -> startIdle()
        }
    }

    private fun chooseAfterGraze(childScript: Script) {
        if (childScript.isCancelled) {
            return
        }
        // 90% of walks after grazing are head-down.
        val headDown = Random.nextFloat() >= 0.1f
        startWalkSequence(headDown)
    }

    private fun chooseAfterTurn(childScript: Script) {
        if (childScript.isCancelled || !isRunning) {
            return
        }
        if (Random.nextFloat() < 0.5) {
            startIdle()
        } else {
            startWalkSequence(false)
        }
    }

    private fun startTurn() {
        attachChild(TurnScript(horse), { childScript -> chooseAfterTurn(childScript) })
    }

    private val controlPointListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (checkBeyondBounds()) {
                startTurn()
            }
        }
    }

    override fun doFinish() {
        horse.onControlPoint.removeListener(controlPointListener)
    }

    override fun doStart() {
        startIdle()
        horse.onControlPoint.addListener(controlPointListener)
    }
}
