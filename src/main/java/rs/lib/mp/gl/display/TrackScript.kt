/*
 * Drives a TrackPlayer as a Script. doStart resets the round count, hooks endListener and rewinds
 * the track. Each track end then either sets the player's play flag again or finishes the script,
 * and doFinish unhooks the listener and stops the track.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.pixi.TrackPlayer
import rs.lib.mp.script.Script

/**
 * Plays [track] from its start and finishes at its end, after [setRepeatCount] more rounds (-1:
 * never). [trackListener] hears the end of every round.
 */
class TrackScript(val track: TrackPlayer) : Script() {

    var trackListener: TrackPlayer.Listener? = null
    private var repeatCount = 0
    private var rounds = 0

    private val endListener = object : TrackPlayer.Listener {
        override fun onTrackEnd(player: TrackPlayer) {
            trackListener?.onTrackEnd(player)
            if (!isRunning) return
            // rounds++ compares the old count. With repeatCount 2, the ends at rounds 0 and 1
            // continue and the end at 2 finishes, so three rounds play in all.
            if (repeatCount == -1 || rounds++ < repeatCount) {
                player.isPlay = play
                return
            }
            finish()
        }
    }

    fun setRepeatCount(value: Int) {
        repeatCount = value
    }

    override fun doStart() {
        rounds = 0
        track.listener = endListener
        track.rewind()
        track.isPlay = play
    }

    override fun doPlay(play: Boolean) {
        if (isRunning) track.isPlay = play
    }

    override fun doFinish() {
        // The listener is cleared only while it is still ours, so a listener another owner set
        // meanwhile stays.
        if (track.listener === endListener) track.listener = null
        track.isPlay = false
    }
}
