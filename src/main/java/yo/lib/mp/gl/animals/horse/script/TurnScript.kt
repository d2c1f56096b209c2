/*
 * Turns the horse around. doStart first runs a HeadDownScript in mode 3 when the head is down, or
 * a WalkScript when facing is nonzero, and only then starts the "turn" track. When that track
 * ends, the script plays "head_down", flips horse.direction and finishes.
 */
package yo.lib.mp.gl.animals.horse.script

import rs.lib.mp.gl.display.TrackScript
import rs.lib.mp.script.Script
import rs.lib.mp.script.ScriptList
import yo.lib.mp.gl.animals.horse.HorseActor

class TurnScript(horse: HorseActor) : HorseScript(horse) {
    private var turnTrack: TrackScript? = null

    private fun onSubScriptFinish(subScript: Script) {
        handleSubScriptFinish(subScript)
    }

    private fun onTrackScriptFinish(event: Script) {
        handleTrackScriptFinish(event)
    }

    private fun handleSubScriptFinish(subScript: Script) {
        // A cancelled preparation ends the chain here, so no turn track is created.
        if (subScript.isCancelled) return
        startTurnTrack()
    }

    private fun handleTrackScriptFinish(event: Script) {
        // A track that finishes after this script has ended leaves the direction unchanged.
        if (!isRunning) return
        horse.trackStack.getTrack("head_down")!!.play()
        // Swap between the two directions, 1 and 2
        horse.direction = if (horse.direction == 1) 2 else 1
        finish()
    }

    private fun startTurnTrack() {
        if (horse.isDisposed) throw IllegalStateException("disposed, horse.script=" + horse.script)
        val turn = horse.trackStack.createTrack("turn")
        horse.trackStack.addTrack(turn)
        val script = TrackScript(turn)
        script.play = play
        script.onFinishCallback = { onTrackScriptFinish(it) }
        script.start()
        turnTrack = script
    }

    override fun doFinish() {
        turnTrack?.cancel()
        turnTrack = null
        // The turn track is cancelled even on a disposed horse; only controlPoint is skipped.
        if (horse.isDisposed) return
        horse.controlPoint()
    }

    override fun doPlay(play: Boolean) {
        turnTrack?.play = play
    }

    override fun doStart() {
        val list = ScriptList()
        if (horse.headDown) {
            list.add(HeadDownScript(horse).apply { mode = 3 })
        } else if (horse.facing != 0) {
            list.add(WalkScript(horse))
        }
        if (list.size != 0) {
            runScriptList(list) { onSubScriptFinish(it) }
            return
        }
        startTurnTrack()
    }
}
