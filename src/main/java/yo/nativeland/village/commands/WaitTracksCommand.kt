/*
 * Finishes once every animation track listed in level has played out, optionally also waiting for
 * track 0 to reach the end or the middle of its current cycle. update2 passes checkWaitComplete to
 * moveAndFinishWhen as the finish condition. The listed tracks are cleared either in setup with a
 * 0.3 mix when stopNow is set, or without a mix once the wait ends.
 */
package yo.nativeland.village.commands

import yo.lib.mp.gl.landscape.arena.command.Command

class WaitTracksCommand(
    private val level: Array<Int>,
    private val stopNow: Boolean
) : Command() {
    /**
     * Both flags are read only inside checkWaitComplete, so set them before the command runs; with
     * neither set, track 0 is not examined at all.
     */
    private var waitCycle = false
    private var waitHalfCycle = false
    /**
     * started makes the track 0 preparation happen once, on the first check; startPhase keeps the
     * fraction of the cycle reached at that moment.
     */
    private var started = false
    private var startPhase = 0f
    private var mixDuration = 0.3f

    /**
     * An empty level gives nothing to wait on or clear, so only the cycle flags can hold the
     * command open.
     */
    constructor() : this(emptyArray(), false)

    fun setWaitCycle(value: Boolean) {
        waitCycle = value
    }

    fun setWaitHalfCycle(value: Boolean) {
        waitHalfCycle = value
    }

    override val name3: String get() {
        return "waitTracks([${level.joinToString(",")}], stopNow=$stopNow, waitCycle=$waitCycle, mix=$mixDuration)"
    }

    override fun setup() {
        if (stopNow) {
            for (trackIndex in level) {
                state2.animationTracks.clearTrack(trackIndex, mixDuration)
            }
        }
    }

    private fun checkWaitComplete(): Boolean {
        var allComplete = true
        for (trackIndex in level) {
            val track = state2.arenaActor.animationTracks[trackIndex]
            // A missing track, a completed one or one without an animation name counts as done;
            // for an empty level this loop leaves allComplete true.
            if (track != null && !track.isComplete && track.animationName != null) {
                allComplete = false
                break
            }
        }

        if (waitCycle || waitHalfCycle) {
            val animTrack = state2.arenaActor.animationTracks[0]
            if (animTrack != null) {
                if (!started) {
                    started = true
                    // Turning the loop off and folding the time into one cycle lets isComplete
                    // become true at the end of this cycle, e.g. duration 2 and trackTime 5.5 give
                    // time 1.5 and startPhase 0.75.
                    animTrack.setLoop(false)
                    val duration = animTrack.trackDuration
                    val time = animTrack.trackTime % duration
                    animTrack.setTrackTime(time)
                    startPhase = time / duration
                }

                allComplete = if (waitHalfCycle) {
                    // Started past the middle, the half-cycle wait runs to the cycle's end;
                    // otherwise it ends when the phase reaches 0.5, e.g. at time 1.0 for duration
                    // 2.
                    if (startPhase > 0.5f) {
                        allComplete && animTrack.isComplete
                    } else {
                        val time = animTrack.trackTime
                        val duration = animTrack.trackDuration
                        val phase = (time / duration) % 1f
                        allComplete && phase >= 0.5f
                    }
                } else {
                    allComplete && animTrack.isComplete
                }
            }
        }

        // When stopNow is set, the tracks were already cleared in setup and are not cleared again.
        if (allComplete && !stopNow) {
            for (trackIndex in level) {
                state2.animationTracks.clearTrack(trackIndex)
            }
        }

        return allComplete
    }

    override fun update2(delta: Float) {
        moveAndFinishWhen(delta) { checkWaitComplete() }
    }
}
