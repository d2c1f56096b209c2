/*
 * Moves a flying actor horizontally in step with a looping Spine animation, and finishes after a
 * set number of loops or once the actor passes an exit point. setup starts the loop on trackIndex,
 * records the start position and works out durationMs. The track listener counts loops through
 * type-3 events, and update2 recomputes worldX each frame from the loops done plus progress
 * through the current loop, then checks the exit. setup must run before update2, since the
 * position step reads the track entry that setup stores.
 */
package yo.nativeland.village.flying

import rs.core.AngleUtil
import rs.core.CoreConfig
import rs.core.event.FunctionSignal
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import kotlin.math.sign

abstract class FlyingLoopCommand(loopName: String, private val speed: Float) : Command() {
    protected var startX: Float = Float.NaN
        private set

    /**
     * Length of one loop in ms; -1 means setup takes it from the track duration, so a caller can
     * preset it to override that.
     */
    var durationMs: Long = -1

    private lateinit var track: SpineTrackEntry
    private val animations = mapOf(
        0 to loopName
    )

    private var loopCount = 0
    /**
     * -1 means no limit; otherwise the command finishes when the count of type-3 track events
     * reaches this value.
     */
    var loopLimit = -1
    val trackEvent = FunctionSignal<SpineTrackEntry>()
    var trackIndex: Int = 0
    var exitX = Float.NaN
    var exitReason: String? = null
        private set

    override val name3: String
        get() = "fly"

    override fun setup() {
        val v = animations.getValue(0)

        val entry = checkNotNull(state2.animationTracks.playTrackAnimation(trackIndex, AnimationData(v, true, mix = 0f, timeScale = state2.timeFactor)))
        trackEvent.fire(entry)

        startX = state2.actor.worldX

        onLoopReady()

        if (durationMs == -1L) {
            durationMs = (entry.trackDuration * 1000L).toLong()
        }

        entry.setListener { animationState, type, trackEntry, event ->
            onTrackEvent(animationState, type, trackEntry, event)
        }
        track = entry

        // Key 0 is the main loop started above, so only the other entries are started here, each
        // on its own track index.
        for (e in animations.entries) {
            val trackIndex = e.key
            if (trackIndex == 0) {
                continue
            }

            state2.animationTracks.playTrackAnimation(trackIndex, AnimationData(e.value, true, mix = 0f, timeScale = state2.timeFactor))
        }
    }

    protected open fun onLoopReady() {}


    private fun onTrackEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, event: String) {
        if (type == 3) {
            loopCount++

            if (loopLimit != -1 && loopCount == loopLimit) {
                updatePosition()
                finish2()
                return
            }

            onLoopReady()
        }
    }

    private fun updatePosition() {
        val distance = (durationMs * speed)

        val track = track

        // Position is startX plus (loops done + fraction of the current loop) times the distance
        // per loop; e.g. durationMs 1000, speed 0.1, loopCount 2, cycle 0.25, facing sign +1 and
        // pixel size 1 give startX + 225.
        val cycle = ((track.trackTime / track.trackDuration) % 1f)
        val dx = AngleUtil.directionSign(state2.actor.direction) * distance * cycle * CoreConfig.pixelSize()
        state2.actor.worldX = startX + AngleUtil.directionSign(state2.actor.direction) * loopCount * distance * CoreConfig.pixelSize() + dx
    }


    override fun finish2() {
        super.finish2()
        state2.animationTracks.clearTrack(trackIndex)
    }

    override fun update2(dt: Float) {
        updatePosition()

        // An explicit exitX takes precedence; otherwise the off-viewport position for the current
        // direction is used, and a NaN result skips the check.
        val exit = if (exitX.isNaN()) state2.arenaActor.getOffViewportWorldX(state2.actor.direction) else exitX
        // Finishes once the exit lies behind the actor's facing: facing +1, exit 500 and worldX
        // 510 give 1 * sign(-10) = -1, which is below zero.
        if (!exit.isNaN() &&
            AngleUtil.directionSign(state2.actor.direction) * sign(exit - state2.actor.worldX) < 0) {
            exitReason = "offscreen"
            finish2()
        }
    }

    companion object
}
