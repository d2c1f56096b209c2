/*
 * Builds a horse sprite from texture-atlas clips. The companion turns an atlas into named
 * frame-sequence clips, with frame counts and pivots chosen by role 0 or 1. The actor wraps the
 * clips in a TrackStack that starts on "head_down". Scripts set headDown and facing, and
 * createStopWalkClip reads them to pick the matching stop clip.
 */
package yo.lib.mp.gl.animals.horse

import rs.core.util.StringUtil
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.display.MovieClipVectorSource
import rs.lib.mp.gl.display.TrackScript
import rs.lib.mp.gl.display.TrackStack
import rs.lib.mp.pixi.FrameSequenceTexture
import rs.lib.mp.pixi.DpiFolders
import rs.lib.mp.pixi.TextFormat

/**
 * The clip array goes straight into the TrackStack given to Actor, so content is that stack and
 * the cast in trackStack holds.
 */
class HorseActor(
    val role: Int,
    clips: Array<FrameSequenceTexture>,
) : Actor(buildTrackStack(clips)) {

    @JvmField
    var headDown: Boolean = false

    @JvmField
    var facing: Int = 0

    /** The landscape view's vector scale, set by the part that shows the horse. */
    var vectorScale = 1f

    val trackStack: TrackStack
        get() = content as TrackStack

    override fun doBeforeChildrenDispose() {
        trackStack.dispose()
    }

    /**
     * facing 1 selects a left clip and any other value a right one. For example, headDown true
     * with facing 0 gives "stop_walk_head_down_right", taken from selectTrack.
     */
    fun createStopWalkClip(): TrackScript {
        val walkScript = when {
            headDown -> if (facing == 1) "stop_walk_head_down_left" else "stop_walk_head_down_right"
            else -> if (facing == 1) "stop_walk_left" else "stop_walk_right"
        }
        return TrackScript(trackStack.selectTrack(walkScript))
    }

    /**
     * buildTrackStack runs inside the Actor constructor argument, before any instance exists, so
     * it has to live in this companion.
     */
    companion object HorseTrackFactory {
        /**
         * Frame counts per clip for role 0. The names must match the atlas keys looked up in
         * createHorseAnimation.
         */
        private val primaryClipSpecs = arrayOf(
            ClipDescriptor("graze_left", 81),
            ClipDescriptor("graze_right", 81),
            ClipDescriptor("head_down", 21),
            ClipDescriptor("start_walk_head_down_left", 25),
            ClipDescriptor("start_walk_head_down_right", 24),
            ClipDescriptor("stop_walk_head_down_left", 25),
            ClipDescriptor("stop_walk_head_down_right", 25),
            ClipDescriptor("start_walk_left", 16),
            ClipDescriptor("start_walk_right", 16),
            ClipDescriptor("stop_walk_left", 16),
            ClipDescriptor("stop_walk_right", 15),
            ClipDescriptor("turn", 161),
            ClipDescriptor("walk", 33),
            ClipDescriptor("walk_head_down", 81),
        )

        private val secondaryClipSpecs = arrayOf(
            ClipDescriptor("graze_left", 51),
            ClipDescriptor("graze_right", 51),
            ClipDescriptor("head_down", 21),
            ClipDescriptor("start_walk_head_down_left", 31),
            ClipDescriptor("start_walk_head_down_right", 31),
            ClipDescriptor("stop_walk_head_down_left", 31),
            ClipDescriptor("stop_walk_head_down_right", 31),
            ClipDescriptor("start_walk_left", 15),
            ClipDescriptor("start_walk_right", 15),
            ClipDescriptor("stop_walk_left", 29),
            ClipDescriptor("stop_walk_right", 29),
            ClipDescriptor("turn", 283),
            ClipDescriptor("walk", 49),
            ClipDescriptor("walk_head_down", 101),
        )

        private fun buildTrackStack(clips: Array<FrameSequenceTexture>): TrackStack {
            return TrackStack(clips).apply {
                name = "horse_track_stack"
                selectTrack("head_down")
            }
        }

        /**
         * Returns null when no atlas is given. It throws for a role other than 0 or 1, or when any
         * frame texture is missing. Clips keep spec order.
         */
        fun createHorseAnimation(role: Int, source: TextFormat?): MovieClipVectorSource? {
            val atlas = source ?: return null
            val clips = ArrayList<FrameSequenceTexture>()

            val specs = when (role) {
                0 -> primaryClipSpecs
                1 -> secondaryClipSpecs
                else -> error("Unexpected role=$role")
            }

            for (spec in specs) {
                val frameCount = spec.frameCount
                // Keys are the clip name, an underscore and StringUtil.formatIndex(index), with
                // index running from 0 to frameCount - 1.
                val frames = Array(frameCount) { index ->
                    val key = "${spec.name}_${StringUtil.formatIndex(index)}"
                    checkNotNull(atlas.findTexture(key))
                }

                val clip = FrameSequenceTexture(frames).apply {
                    name = spec.name

                    val fps = frames[0].texture.scaleMode
                    // speed is 1 when scaleMode is -1. Otherwise it is DpiFolders.scaleFor of that
                    // value divided by scaleFor(1), and the pivots scale with it.
                    val speed = if (fps != -1) DpiFolders.scaleFor(fps) / DpiFolders.scaleFor(1) else 1.0f

                    // Pivot offsets depend on the role's artwork size
                    when (role) {
                        // With speed 1, pivotScale is 0.5 and the pivot is (14.25, 28). For
                        // "turn", pivotX gains 5.5 and becomes 19.75.
                        0 -> {
                            val pivotScale = speed * 0.5f
                            pivotX = pivotScale * 57f / 2f
                            pivotY = pivotScale * 112f / 2f
                            if (spec.name == "turn") {
                                pivotX += pivotScale * 22f / 2f
                            }
                        }
                        // With speed 1, pivotScale is 0.25 and the pivot is (14.75, 20). For
                        // "turn" it becomes (22.75, 19.5).
                        1 -> {
                            val pivotScale = speed * 0.25f
                            pivotX = pivotScale * 59f
                            pivotY = pivotScale * 160f / 2f
                            if (spec.name == "turn") {
                                pivotX += pivotScale * 64f / 2f
                                pivotY -= pivotScale * 4f / 2f
                            }
                        }
                    }
                }
                clips.add(clip)
            }

            return MovieClipVectorSource(clips.toTypedArray())
        }

        fun getSecondaryClipSpecs(): Array<ClipDescriptor> = secondaryClipSpecs

        fun getPrimaryClipSpecs(): Array<ClipDescriptor> = primaryClipSpecs
    }

    class ClipDescriptor(val name: String, val frameCount: Int)
}
