/*
 * Implements ArmatureBase over an FbArmatureItem, forwarding names and counts and wrapping bones,
 * animations and the skin in matching adapters.
 */
package rs.lib.mp.dragonBones.fb

import dragonBones.objects.fb.FbArmatureItem

internal class FbArmatureAdapter(private val nativeItem: FbArmatureItem) : ArmatureBase(nativeItem) {
    /**
     * A new adapter is made per call, and a null native bone passes through as null.
     */
    override fun getBone(index: Int): BoneBaseData? {
        val bone = nativeItem.bone(index)
        return bone?.let { FbBoneAdapter(it) }
    }

    override fun getAnimation(index: Int): AnimationBase? {
        val animation = nativeItem.animation(index)
        return animation?.let { FbAnimationAdapter(it) }
    }

    /**
     * The skin is re-read and wrapped on each access, so two reads give distinct adapter objects.
     */
    override val skin: SkinBase?
        get() {
            val skin = nativeItem.skin
            return skin?.let { FbSkinAdapter(it) }
        }


    override val name: String
        get() = nativeItem.name
    override val boneLength: Int
        get() = nativeItem.boneLength
    override val animationLength: Int
        get() = nativeItem.animationLength
}
