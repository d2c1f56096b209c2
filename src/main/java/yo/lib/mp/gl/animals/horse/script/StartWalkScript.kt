/*
 * Plays the start-of-walk animation while sliding the horse along worldX, and leaves it with
 * facing set to side. It only runs from facing 0; any other facing finishes at once. A timer built
 * with 33 adds speed to worldX on each tick until the track's finish callback ends the script, and
 * doFinish stops and detaches that timer before updating facing.
 */
package yo.lib.mp.gl.animals.horse.script

import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.time.RsTimer
import rs.lib.mp.gl.display.TrackScript
import rs.lib.mp.script.Script
import yo.lib.mp.gl.animals.horse.HorseActor

class StartWalkScript(horse: HorseActor) : HorseScript(horse) {
    /**
     * Fixed at 1, so the left track names are used and facing becomes 1.
     */
    private val side = 1
    private var timer: RsTimer? = null
    private var animation: TrackScript? = null
    private var speed = 1f

    private fun onTrackScriptFinish(sub: Script) {
        if (!isRunning) return
        finish()
    }

    private val movementListener: ObjectEventListener<RsTimer> = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            horse.worldX += speed
        }
    }


    private fun updateTimer() {
        checkNotNull(timer).setRunning(play)
    }

    override fun doFinish() {
        timer?.stop()
        timer?.tickEvent?.removeListener(movementListener)
        timer = null
        animation?.cancel()
        // Cancelled: facing stays unchanged and controlPoint is not called.
        if (isCancelled) return
        horse.facing = side
        horse.controlPoint()
    }

    override fun doPlay(b: Boolean) {
        val animation = animation
        if (animation != null) {
            animation.play = b
            updateTimer()
        }
    }

    override fun doStart() {
        val horse = horse
        if (horse.facing != 0) {
            finish()
            return
        }
        // Direction 1 moves toward smaller worldX; e.g. direction 0 with scale 2 gives dist 20.
        val distFactor = (if (horse.direction == 1) -1 else 1) * 10
        val dist = distFactor * horse.scale
        val name = if (horse.headDown) {
            if (side == 1) "start_walk_head_down_left" else "start_walk_head_down_right"
        } else {
            if (side == 1) "start_walk_left" else "start_walk_right"
        }
        val track = horse.trackStack.createTrack(name)
        val animation = TrackScript(track)
        animation.onFinishCallback = ::onTrackScriptFinish
        animation.play = play
        animation.start()
        this.animation = animation
        val timer = RsTimer(33L)
        // Spreads dist over ticks: with dist 10, a delay of 33 and timeFactor 1, each tick adds
        // about 0.303 to worldX.
        speed = dist / timer.getDelay() / CoreConfig.timeFactor
        timer.tickEvent.addListener(movementListener)
        this.timer = timer
        updateTimer()
    }
}
