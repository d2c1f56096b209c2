/*
 * Implements FrameBase over an FbFrame, forwarding every field unchanged and wrapping the
 * transform.
 */
package rs.lib.mp.dragonBones.fb

import dragonBones.objects.fb.FbFrame

internal class FbFrameAdapter(private val nativeFrame: FbFrame) : FrameBase(nativeFrame) {
    /**
     * Duration is passed on as the native String and is not converted to a number.
     */
    override val duration: String
        get() = nativeFrame.duration
    override val event: String
        get() = nativeFrame.event
    override val action: String
        get() = nativeFrame.action
    override val hide: Boolean
        get() = nativeFrame.hide
    override val scXOffset: Float
        get() = nativeFrame.scXOffset
    override val displayIndex: Int
        get() = nativeFrame.displayIndex
    override val scYOffset: Float
        get() = nativeFrame.scYOffset

    /**
     * The transform is wrapped afresh on each read, and null passes through.
     */
    override val transform: TransformBase?
        get() {
            val transform = nativeFrame.transform
            return transform?.let { FbTransformAdapter(it) }
        }
}
