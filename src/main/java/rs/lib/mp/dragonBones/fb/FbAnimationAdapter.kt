/*
 * Implements AnimationBase over an FbAnimation, forwarding each scalar property to the native
 * object and wrapping nested frames and timelines in their own adapters.
 */
package rs.lib.mp.dragonBones.fb

import dragonBones.objects.fb.FbAnimation

internal class FbAnimationAdapter(private val nativeAnimation: FbAnimation) : AnimationBase(nativeAnimation) {
    /**
     * Builds a new FbFrameAdapter on every call, or returns null when the native frame is null.
     * Nothing is cached, so repeated calls give distinct objects.
     */
    override fun getFrame(index: Int): FrameBase? {
        val frame = nativeAnimation.frame(index)
        return frame?.let { FbFrameAdapter(it) }
    }

    /**
     * Same pattern as getFrame, wrapping the timeline in FbTimelineAdapter.
     */
    override fun getTimeline(index: Int): TimelineBase? {
        val timeline = nativeAnimation.timeline(index)
        return timeline?.let { FbTimelineAdapter(it) }
    }

    override val frameLength: Int
        get() = nativeAnimation.frameLength
    override val name: String
        get() = nativeAnimation.name
    override val duration: Float
        get() = nativeAnimation.duration
    override val timelineLength: Int
        get() = nativeAnimation.timelineLength
    override val loop: Int
        get() = nativeAnimation.loop
    override val scale: Int
        get() = nativeAnimation.scale
}
