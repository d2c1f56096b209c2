/*
 * Flies a bird flock. Each flight animation is drawn at random from the track_ names, and setup
 * also starts a looping "loop" animation on track 1 at the state's time factor, which finish2
 * stops after the base finish.
 */
package yo.nativeland.village.migratoryBirds

import rs.core.random.randomElement
import rs.core.util.StringUtil
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.command.FlyCommand
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData

class BirdFlyCommand(speed: Float) : FlyCommand(speed) {
    override fun getAnimationName(): String {
        return randomElement(trackNames)
    }

    override fun finish2() {
        super.finish2()
        flyLoopTrack.stop()
    }

    private lateinit var flyLoopTrack: SpineTrackEntry

    override fun setup() {
        super.setup()
        val trackController = state2.animationTracks
        val timeScale = state2.timeFactor
        // checkNotNull makes setup throw if no track entry comes back, so flyLoopTrack is set
        // whenever setup succeeds.
        flyLoopTrack = checkNotNull(trackController.playTrackAnimation(1, AnimationData(
            name = "loop",
            isLoop = true,
            mix = 0f,
            timeScale = timeScale
        )))
    }

    companion object {
        private val trackNames = StringUtil.createNames("track_", 6, 1)
    }
}
