/*
 * Lowers or raises the horse's head depending on mode, first walking the horse to facing 0 when it
 * faces elsewhere. The head_down track plays forward to lower and backward to raise, and its
 * finish callback ends the script. headDown is written in doFinish only when the script was not
 * cancelled, and the horse then gets controlPoint.
 */
package yo.lib.mp.gl.animals.horse.script

import rs.lib.mp.gl.display.TrackScript
import rs.lib.mp.script.Script
import rs.lib.mp.script.SeriesScript
import yo.lib.mp.gl.animals.horse.HorseActor

class HeadDownScript(horse: HorseActor) : HorseScript(horse) {
    private var animation: TrackScript? = null

    // 4 lowers the head, any other value raises it
    @JvmField
    var mode = 3

    override fun doFinish() {
        animation?.cancel()
        if (isCancelled) return
        val horse = horse
        horse.headDown = mode == 4
        horse.controlPoint()
    }

    override fun doPlay(b: Boolean) {
        animation?.play = b
    }

    private fun onTrackScriptFinish(script: Script) {
        if (!isRunning) return
        finish()
    }

    override fun doStart() {
        val horse = horse
        // Already in the target state: finish at once, which still writes the same headDown value
        // and calls controlPoint.
        if (horse.headDown == (mode == 4)) {
            finish()
            return
        }
        val sub = SeriesScript()
        if (horse.facing != 0) {
            sub.add(WalkScript(horse))
        }
        if (sub.getScriptCount() != 0) {
            attachChild(sub, ::onSubScriptFinish)
        } else {
            startHeadDown()
        }
    }

    private fun onSubScriptFinish(sub: Script) {
        if (sub.isCancelled) return
        startHeadDown()
    }

    private fun startHeadDown() {
        val horse = horse
        if (horse.isDisposed) throw IllegalStateException("disposed, horse.script=" + horse.script)
        val track = horse.trackStack.createTrack("head_down")
        // One track serves both directions, so raising replays the lowering frames in reverse.
        track.setForward(mode == 4)
        val animation = TrackScript(track)
        animation.play = play
        animation.onFinishCallback = ::onTrackScriptFinish
        animation.start()
        this.animation = animation
    }
}
