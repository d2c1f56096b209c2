/*
 * Implements TransformBase over an FbTransform, forwarding every component unchanged.
 */
package rs.lib.mp.dragonBones.fb

import dragonBones.objects.fb.FbTransform

internal class FbTransformAdapter(private val nativeTransform: FbTransform) : TransformBase(nativeTransform) {
    override val skX: Float
        get() = nativeTransform.skX
    override val x: Float
        get() = nativeTransform.x
    override val scY: Float
        get() = nativeTransform.scY
    /**
     * py and px are Strings here, unlike the Float px and py of TimelineBase. They read the native
     * pY and pX.
     */
    override val py: String
        get() = nativeTransform.pY
    override val scX: Float
        get() = nativeTransform.scX
    override val skY: Float
        get() = nativeTransform.skY
    override val px: String
        get() = nativeTransform.pX
    override val y: Float
        get() = nativeTransform.y
}
