/*
 * Abstract read-only view of one animation record held in a native object, with indexed frames and
 * timelines.
 */
package rs.lib.mp.dragonBones.fb

import rs.lib.mp.fb.FbNativeHolder

abstract class AnimationBase(native: Any) : FbNativeHolder(native) {

    /**
     * Valid indexes are bounded by frameLength and timelineLength, and the results are nullable.
     */
    abstract fun getFrame(index: Int): FrameBase?
    abstract fun getTimeline(index: Int): TimelineBase?

    abstract val frameLength: Int
    abstract val name: String
    abstract val duration: Float
    abstract val timelineLength: Int
    abstract val loop: Int
    abstract val scale: Int
}
