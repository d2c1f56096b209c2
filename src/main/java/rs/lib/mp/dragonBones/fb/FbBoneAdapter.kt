/*
 * Implements BoneBaseData over an FbBone, forwarding each field unchanged.
 */
package rs.lib.mp.dragonBones.fb

import dragonBones.objects.fb.FbBone

internal class FbBoneAdapter(private val nativeBone: FbBone) : BoneBaseData(nativeBone) {
    override val length: Int
        get() = nativeBone.length
    override val inheritRotation: Boolean
        get() = nativeBone.inheritRotation
    override val name: String
        get() = nativeBone.name
    override val parent: String
        get() = nativeBone.parent
    override val inheritScale: Boolean
        get() = nativeBone.inheritScale

    /**
     * Wrapped in a new FbTransformAdapter on every read; a null native transform gives null.
     */
    override val transform: TransformBase?
        get() {
            val transform = nativeBone.transform
            return transform?.let { FbTransformAdapter(it) }
        }
}
