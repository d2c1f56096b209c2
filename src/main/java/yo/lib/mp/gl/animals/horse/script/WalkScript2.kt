/*
 * Walks the horse sideways. doStart creates an RsTimer whose listener shifts horse.worldX by
 * stepPerFrame on each tick. It then runs TurnScript and StartWalkScript, or StartWalkScript
 * alone, before startWalkStep starts the StepScript animation; the timer must exist first, because
 * startWalkStep requires it. The timer runs only while play is true. The walk ends when the
 * animation finishes or, with targetX set, when a step finds the horse past it, and doFinish
 * detaches and stops the timer and cancels the animation.
 */
package yo.lib.mp.gl.animals.horse.script

import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.core.time.RsTimer
import rs.lib.mp.script.Script
import rs.lib.mp.script.ScriptList
import yo.lib.mp.gl.animals.horse.HorseActor

class WalkScript2(horse: HorseActor) : HorseScript(horse) {
    var speedFactor = 1f
        private set
    /**
     * If set, script will check direction before to start the walk
     */
    private var requiredDirection = 0

    /**
     * If set, the walk finishes once the horse passes this x.
     */
    var targetX = Float.NaN
    private val walkAnimation = StepScript(horse)
    private var moveTimer: RsTimer? = null
    private var stepPerFrame = 1f
    private val targetCheck = { s: Script -> onTargetCheck(s) }

    private fun onSubScriptFinish(s: Script) {
        handleSubScriptFinish(s)
    }

    private fun onTrackScriptFinish(s: Script) {
        handleTrackScriptFinish(s)
    }

    /**
     * Built in init because the listener holds a reference to this script.
     */
    private val timerListener: ObjectEventListener<RsTimer>

    class WalkTimerListener(
        private val horse: HorseActor,
        private val script: WalkScript2) : ObjectEventListener<RsTimer> {

        fun onTimerTick(value: RsTimer) {
            if (horse.isDisposed) {
                severe("disposed, horse.script=${horse.script}, myTimer=${script.moveTimer}")
                return
            }
            val track = checkNotNull(script.walkAnimation.track)
            // The frame delay follows speedFactor: at 1f it is 1000 / 30, truncated to 33 ms.
            track.setFrameDelay((1000 / (30 * script.speedFactor)).toInt())
            val u = track.frame
            // A head-down horse of role 1 only moves on frames 15 to 39 and 63 to 89.
            if (horse.role == 1 && horse.headDown) {
                if (u < 15) return
                if (40 <= u && u < 63) return
                if (u >= 90) return
            }
            horse.worldX += script.stepPerFrame
        }

        override fun onEvent(value: RsTimer) {
            onTimerTick(value)
        }
    }

    init {
        timerListener = WalkTimerListener(horse, this)
    }

    private fun onTargetCheck(e: Script) {
        checkTargetReached()
    }

    private fun checkTargetReached() {
        if (targetX.isNaN()) return
        if (horse.direction == 1) {
            // Direction 1 walks toward smaller x, so it passes targetX once worldX drops below it;
            // being exactly at targetX does not finish the walk.
            if (horse.worldX < targetX) finish()
        } else {
            if (horse.worldX > targetX) finish()
        }
    }

    private fun handleSubScriptFinish(s: Script) {
        if (s.isCancelled) return
        startWalkStep()
    }

    private fun handleTrackScriptFinish(s: Script) {
        if (!isRunning) return
        finish()
    }

    private fun startWalkStep() {

        val horse = horse

        val baseStep = if (horse.role == 1) 15f else 22f

        val p = if (horse.headDown) 4f else baseStep

        // For role 1, head up, direction 1 and scale 0.5: p = 15, so step = -15 * 0.5 = -7.5.
        var step = if (horse.direction == 1) -p else p
        step *= horse.scale

        walkAnimation.onFinishCallback = { onTrackScriptFinish(it) }
        walkAnimation.stepCallback = targetCheck
        walkAnimation.play = play
        walkAnimation.start()
        val timer = checkNotNull(moveTimer)
        // With a 40 ms timer and timeFactor 1, that step gives -7.5 / 40 = -0.1875 added to worldX
        // per tick.
        stepPerFrame = step / timer.delay / CoreConfig.timeFactor
        updateTimerSpeed()
    }

    private fun updateTimerSpeed() {
        moveTimer!!.isRunning = play
    }

    fun setWalkFrame(value: Int) {
        walkAnimation.setRemainingSteps(value)
    }

    override fun doFinish() {
        moveTimer?.tickEvent?.removeListener(timerListener)
        moveTimer?.stop()
        moveTimer = null
        if (walkAnimation.isRunning) walkAnimation.cancel()
    }

    override fun doPlay(play: Boolean) {
        // After finish the animation is cancelled, so this guard keeps updateTimerSpeed from
        // dereferencing the cleared timer.
        if (!walkAnimation.isRunning) return
        walkAnimation.play = play
        updateTimerSpeed()
    }

    override fun doStart() {
        if (horse.isDisposed) {
            severe("disposed, horse.script=${horse.script}, timer=$moveTimer")
            return
        }
        // The interval is 1000 / (speedFactor * step duration), truncated; a step duration of 25
        // gives 40 ms.
        val timer = RsTimer((1000 / (speedFactor * walkAnimation.getStepDuration())).toLong())
        timer.tickEvent.addListener(timerListener)
        moveTimer = timer
        val horse = horse
        val list = ScriptList()

        val isSkip = requiredDirection != 0 && horse.direction != requiredDirection

        // Turn first when the target lies behind the horse or another direction is required
        if (!targetX.isNaN() && (horse.direction == 2 && targetX < horse.worldX || horse.direction == 1 && targetX > horse.worldX) || isSkip) {
            list.add(TurnScript(horse))
            list.add(StartWalkScript(horse))
        } else if (horse.facing == 0) {
            list.add(StartWalkScript(horse))
        }
        if (list.size != 0) {
            runScriptList(list) { onSubScriptFinish(it) }
            return
        }
        startWalkStep()
    }

}
