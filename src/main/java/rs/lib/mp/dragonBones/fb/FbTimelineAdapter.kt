/*
 * Implements TimelineBase over an FbTimeline, forwarding each scalar and wrapping frames.
 */
package rs.lib.mp.dragonBones.fb

import dragonBones.objects.fb.FbTimeline

internal class FbTimelineAdapter(private val nativeTimeline: FbTimeline) : TimelineBase(nativeTimeline) {
    /**
     * Each call makes a new FbFrameAdapter, or returns null when the native frame is null.
     */
    override fun getFrame(index: Int): FrameBase? {
        val frame = nativeTimeline.frame(index)
        return frame?.let { FbFrameAdapter(it) }
    }

    override val frameLength: Int
        get() = nativeTimeline.frameLength
    override val name: String
        get() = nativeTimeline.name
    override val scale: Float
        get() = nativeTimeline.scale
    override val offset: Float
        get() = nativeTimeline.offset
    /**
     * py and px read the native pY and pX.
     */
    override val py: Float
        get() = nativeTimeline.pY
    override val px: Float
        get() = nativeTimeline.pX
}
