/*
 * Makes the horse jump and fall under simple gravity until it lands on groundY, then finishes.
 * Start-up first runs any pose change that facing and jumpType call for, then starts the timer and
 * a start-walk plus step child sequence. Ticks move the horse and flag the walk to end once it
 * descends. requestFall lifts the horse again and flags the walk to resume. These flags are
 * applied at the horse's control points, or at once when no child runs.
 */
package yo.lib.mp.gl.animals.horse.script

import rs.core.App
import rs.core.event.ObjectEventListener
import rs.core.time.RsTimer
import rs.lib.mp.script.Script
import rs.lib.mp.script.SeriesScript
import yo.lib.mp.gl.animals.horse.HorseActor

class HorseFallScript(horse: HorseActor) : HorseScript(horse) {
    @Suppress("unused")
    companion object FallScriptCompanion

    private var groundY: Float = 0f

    private var jumpType: Int = 0

    /**
     * Positive values move the horse down toward groundY, so the starting -2 is an upward push.
     */
    private var velocityY: Float = -2f

    private var lastFrameTime: Long = 0

    private val timer: RsTimer = RsTimer(33)

    private var started: Boolean = false
    /**
     * Requests raised by the tick and by requestFall, carried out in processPendingActions.
     */
    private var bouncePending: Boolean = false
    private var pendingStart: Boolean = false
    /**
     * True while the walk sequence is the active request, so it is neither started nor ended
     * twice.
     */
    private var inFallSequence: Boolean = false

    private val controlPointListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            processPendingActions()
        }
    }

    /**
     * The end runs first. When both flags are set, inFallSequence is false again before
     * startFallSequence checks it, so a fresh walk sequence is attached.
     */
    private fun processPendingActions() {
        if (bouncePending) {
            bouncePending = false
            endFallSequence()
        }
        if (pendingStart) {
            pendingStart = false
            startFallSequence()
        }
    }

    private fun startFall() {
        timer.tickEvent.addListener(tickListener)
        restartTimer()
        lastFrameTime = App.getTimeMs()
        horse.onControlPoint.addListener(controlPointListener)
        started = true
        startFallSequence()
    }

    // Applies gravity to the horse until it lands on groundY
    private val tickListener =
        object : ObjectEventListener<RsTimer> {
        fun tick(e: RsTimer) {
            val now = App.getTimeMs()
            val dt = (now - lastFrameTime) / 1000f
            lastFrameTime = now

            val acceleration = 9.8f * dt * 0.1f
            velocityY += acceleration
            val dy = velocityY * dt * 20f

            val horse = horse
            horse.worldY += dy
            if (dy > 0f && inFallSequence) {
                bouncePending = true
            }
            if (horse.worldY > groundY) {
                horse.worldY = groundY
                finish()
            }
        }

        override fun onEvent(value: RsTimer) {
            tick(value)
        }
    }

    private fun resetFacing(childScript: Script) {
        if (!childScript.isSuccess) return
        horse.facing = 0
    }

    private fun restartAfterSubScript(childScript: Script) {
        if (childScript.isCancelled) return
        startFall()
    }

    private fun startFallSequence() {
        if (inFallSequence) return

        val group = SeriesScript()
        group.add(StartWalkScript(horse))

        val stepScript = StepScript(horse)
        stepScript.setStepDuration(100)
        stepScript.setRemainingSteps(-1)
        group.add(stepScript)

        inFallSequence = true
        attachChild(group)
    }

    private fun endFallSequence() {
        if (!inFallSequence) return

        val group = SeriesScript()
        val stopWalk = horse.createStopWalkClip()
        stopWalk.onFinishCallback = { childScript -> resetFacing(childScript) }
        group.add(stopWalk)
        group.add(IdleScript(horse))

        inFallSequence = false
        attachChild(group)
    }

    private fun restartTimer() {
        timer.setRunning(play)
    }

    override fun doPlay(play: Boolean) {
        // Resetting lastFrameTime on resume keeps the paused time out of the next tick's dt.
        if (play) {
            lastFrameTime = App.getTimeMs()
        }
        restartTimer()
    }

    /**
     * Adds a WalkScript when facing is not 0, and a HeadDownScript when jumpType is set and
     * headDown differs from jumpType == 4. The fall starts after that series unless it was
     * cancelled, or at once when nothing was added.
     */
    override fun doStart() {
        val group = SeriesScript()
        val horse = horse
        if (horse.facing != 0) {
            group.add(WalkScript(horse))
        }
        if (jumpType != 0) {
            val shouldKeepHeadDown = jumpType == 4
            if (horse.headDown != shouldKeepHeadDown) {
                val headDown = HeadDownScript(horse)
                headDown.mode = jumpType
                group.add(headDown)
            }
        }
        if (group.getScriptCount() != 0) {
            attachChild(group, { childScript -> restartAfterSubScript(childScript) })
        } else {
            startFall()
        }
    }

    override fun doFinish() {
        horse.onControlPoint.removeListener(controlPointListener)
        timer.tickEvent.removeListener(tickListener)
        timer.stop()
    }

    fun setGroundY(value: Float) {
        groundY = value
    }

    fun setJumpType(value: Int) {
        jumpType = value
    }

    /**
     * Ignored until startFall has run. Each call resets the velocity to -5, even during the walk
     * sequence.
     */
    fun requestFall() {
        if (!started) return

        velocityY = -5f
        if (inFallSequence) return

        pendingStart = true
        if (getChild() == null) {
            processPendingActions()
        }
    }
}
