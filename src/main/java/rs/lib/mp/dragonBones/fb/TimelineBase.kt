/*
 * Abstract view of a timeline: its name, scale, offset, px and py, and its frames by index.
 */
package rs.lib.mp.dragonBones.fb

import rs.lib.mp.fb.FbNativeHolder

abstract class TimelineBase(native: Any) : FbNativeHolder(native) {

    /**
     * Valid indexes are bounded by frameLength.
     */
    abstract fun getFrame(index: Int): FrameBase?

    abstract val name: String
    abstract val frameLength: Int
    abstract val scale: Float
    abstract val offset: Float
    abstract val py: Float
    abstract val px: Float
}
