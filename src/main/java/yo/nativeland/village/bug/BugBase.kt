package yo.nativeland.village.bug

import rs.core.AngleUtil
import rs.core.random.RandomUtils
import rs.core.util.NameList
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.nativeland.village.VillageArena
import yo.nativeland.village.flying.FlyingLoopCommand

/**
 * Base script for bug actors; the timeline stays disabled.
 */
abstract class BugBase : ArenaScript("Bug") {
    val arena: VillageArena
        get() = arenaView as VillageArena
    val bug: BugActor
        get() = arenaActor as BugActor
    private var trailName: String? = null

    inner class FlyLoop(baseSpeed: Float) : FlyingLoopCommand("fly_loop", baseSpeed) {
        /**
         * NaN means no distance limit, so trails repeat until the command ends elsewhere.
         */
        private var threshold = Float.NaN
        override fun setup() {
            super.setup()
            startTrail()
        }

        override fun finish2() {
            super.finish2()
            // Track 1 is always stopped; track 2 only while a trail is playing.
            bug.stopAnimation(1)
            if (trailName != null) {
                trailName = null
                bug.stopAnimation(2)
            }
        }

        fun setThreshold(threshold: Float) {
            this.threshold = threshold
        }

        private fun startTrail() {
            trailName = null
            val trackName = RandomUtils.requireRandomElement(trailYNames)
            trailName = trackName
            val e = bug.playAnimation(2, trackName, true)
            e.setListener { _: SpineAnimationState, type: Int, _: SpineTrackEntry, _: String ->
                // On event 3 pick a new trail, or stop once the actor has flown past the threshold
                if (type == 3) {
                    // Distance flown along the facing direction: from startX 500 to worldX 380
                    // with sign -1 gives 120, past a threshold of 100.
                    if (!threshold.isNaN() && (this@BugBase.actor.worldX - startX) * AngleUtil.sign(this@BugBase.actor.direction) > threshold) {
                        finish2()
                    } else {
                        startTrail()
                    }
                }
            }
        }

        init {
            // The fly loop plays on track 0, separate from trail track 2.
            trackIndex = 0
        }
    }

    init {
        this.cmdTransition.enabled = false
    }

    companion object {
        private val trailNames = NameList.generate("trail_", 4, 1)
        private val trailYNames = NameList.generate("trail_y_", 7, 1)
    }
}
