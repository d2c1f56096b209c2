/*
 * Brings a moving horse back to facing 0: it plays the horse's stop-walk clip while shifting
 * worldX by a distance chosen from role and headDown, then sets facing 0 and calls controlPoint. A
 * timer built with 33 adds speed to worldX on each tick; the clip's finish callback ends the
 * script, and doFinish stops the timer and cancels the clip. Facing 0 at start finishes at once.
 */
package yo.lib.mp.gl.animals.horse.script

import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.time.RsTimer
import rs.lib.mp.gl.display.TrackScript
import rs.lib.mp.script.Script
import yo.lib.mp.gl.animals.horse.HorseActor

class WalkScript(horse: HorseActor) : HorseScript(horse) {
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
        timer!!.setRunning(play)
    }

    override fun doFinish() {
        timer?.stop()
        timer?.tickEvent?.removeListener(movementListener)
        timer = null

        animation?.cancel()
        animation = null

        // On cancel facing stays as it was and controlPoint is not called.
        if (isCancelled) return
        horse.facing = 0
        horse.controlPoint()
    }

    override fun doPlay(b: Boolean) {
        val animation = this.animation ?: return
        animation.play = b
        updateTimer()
    }

    override fun doStart() {
        val horse = horse
        val facing = horse.facing
        if (facing == 0) {
            finish()
            return
        }
        // Role 1 covers 10, other roles 25; with the head down both cover 8.
        var dist = if (horse.role == 1) 10f else 25f
        if (horse.headDown) {
            if (horse.role == 1) {
                dist = 8f
            } else {
                dist = 8.toFloat()
            }
        }
        val direction = horse.direction
        var directionDist = if (direction == 1) -dist else dist;
        var animation = horse.createStopWalkClip()
        animation.onFinishCallback = ::onTrackScriptFinish
        animation.play = play
        animation.start()
        this.animation = animation
        val timer = RsTimer(33L)
        // E.g. role 0, head up, direction not 1: 25 / 33 / timeFactor 1 gives about 0.758 per
        // tick.
        speed = directionDist / timer.getDelay() / CoreConfig.timeFactor
        timer.tickEvent.addListener(movementListener)
        this.timer = timer
        updateTimer()
    }
}
