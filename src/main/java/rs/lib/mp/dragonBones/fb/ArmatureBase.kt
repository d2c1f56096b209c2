/*
 * Abstract view of an armature record: its name, an optional skin, and its bones and animations by
 * index, counted by boneLength and animationLength.
 */
package rs.lib.mp.dragonBones.fb

import rs.lib.mp.fb.FbNativeHolder

abstract class ArmatureBase(native: Any) : FbNativeHolder(native) {
    abstract fun getBone(index: Int): BoneBaseData?
    abstract fun getAnimation(index: Int): AnimationBase?

    abstract val skin: SkinBase?
    abstract val name: String
    abstract val boneLength: Int
    abstract val animationLength: Int
}
