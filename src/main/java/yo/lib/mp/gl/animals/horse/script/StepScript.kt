/*
 * Plays the walk cycle one step at a time, switching facing between 1 and 2 at each track end.
 * configureFrame limits the walk track to the part of the cycle that matches facing and role, so
 * each track end is one step. After each step the horse gets controlPoint and stepCallback runs;
 * the track restarts until remainingSteps counts down to zero, or forever at -1.
 */
package yo.lib.mp.gl.animals.horse.script

import kotlin.math.floor
import rs.core.CoreConfig
import rs.core.severe
import rs.lib.mp.pixi.TrackPlayer
import yo.lib.mp.gl.animals.horse.HorseActor

class StepScript(horse: HorseActor) : HorseScript(horse) {
    @JvmField
    var stepCallback: Function1<StepScript, Unit>? = null
    lateinit var track: TrackPlayer
        private set

    // (-1) means play indefinitely
    private var remainingSteps = -1
    /**
     * Frame delay before timeFactor scaling; read only in doStart, so later changes do not affect
     * a running track.
     */
    private var stepDuration = 30

    fun setStepDuration(duration: Int) {
        stepDuration = duration
    }

    fun getStepDuration(): Int {
        return stepDuration
    }

    fun setRemainingSteps(remainingSteps: Int) {
        this.remainingSteps = remainingSteps
    }

    private val playerListener: TrackPlayer.Listener = object : TrackPlayer.Listener {
        override fun onTrackEnd(player: TrackPlayer) {
            // Facing 1 becomes 2; any other value, 0 included, becomes 1.
            horse.facing = if (horse.facing == 1) 2 else 1
            configureFrame(player)
            horse.controlPoint()
            // controlPoint or the callback may have ended the script, and then the track must not
            // be restarted.
            if (!isRunning) return
            if (stepCallback != null) stepCallback!!(this@StepScript)
            if (!isRunning) return
            if (remainingSteps == -1) {
                player.isPlay = true
            } else if (--remainingSteps != 0) {
                player.isPlay = true
            } else {
                finish()
            }
        }
    }

    private fun configureFrame(frame: TrackPlayer) {
        val horse = horse
        val headDown = horse.headDown;
        // For role 0 the track is split in half: head up (33) gives frames 2 to 16 for facing 1
        // and 17 onward otherwise; head down (81) gives 2 to 40 and 41 onward.
        val length = if (headDown) 81 else 33;
        if (horse.facing == 1) {
            if (horse.role == 0) {
                frame.setStartFrame(2)
                frame.setEndFrame(floor((length / 2f).toDouble()).toInt())
            } else if (horse.role == 1) {
                if (headDown) {
                    frame.setStartFrame(1)
                    frame.setEndFrame(52)
                } else {
                    frame.setStartFrame(2)
                    frame.setEndFrame(23)
                }
            }
        } else {
            if (horse.role == 0) {
                frame.setStartFrame((floor((length / 2f).toDouble()) + 1).toInt())
                frame.setEndFrame(-1)
            } else if (horse.role == 1) {
                if (headDown) {
                    frame.setStartFrame(52)
                    frame.setEndFrame(-1)
                } else {
                    frame.setStartFrame(24)
                    frame.setEndFrame(-1)
                }
            }
        }
    }

    override fun doFinish() {
        // track is unset when doStart finished on a zero step count; a normal finish leaves the
        // already ended track alone.
        if (isCancelled && ::track.isInitialized) track.isPlay = false
    }

    override fun doPlay(b: Boolean) {
        if (!isRunning) return
        track.isPlay = b
    }

    override fun doStart() {
        val horse = horse
        if (horse.isDisposed) throw IllegalStateException("disposed, horse.script=" + horse.script)
        val trackStack = horse.trackStack
        // Zero steps is reported and finished before any track is created.
        if (remainingSteps == 0) {
            severe("HorseStepScript.doStart(), unexpected step count=" + remainingSteps)
            finish()
            return
        }
        val track = trackStack.createTrack(if (horse.headDown) "walk_head_down" else "walk")
        configureFrame(track)
        track.setFrameDelay((stepDuration / CoreConfig.timeFactor).toInt())
        track.listener = playerListener
        track.setPlay(play)
        this.track = track
    }
}
