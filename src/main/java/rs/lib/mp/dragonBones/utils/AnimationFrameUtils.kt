/*
 * Rewrites one animation's bone keyframes in place so they are relative to each bone's rest pose,
 * then marks the timelines it touched as active. For each armature bone that has a bone or slot
 * timeline, every bone frame first has its start transform added into its end transform. The bone
 * origin is then subtracted from position and skew and divided out of scale. Frames change in
 * place, so each call with normalize set shifts them again.
 */
package rs.lib.mp.dragonBones.utils

import rs.lib.mp.dragonBones.objects.AnimationData
import rs.lib.mp.dragonBones.objects.ArmatureData
import rs.lib.mp.dragonBones.objects.BoneFrame

object AnimationFrameUtils {
    /**
     * Adds startTransform into endTransform, so endTransform holds the combined value that the
     * rest of the loop adjusts.
     */
    private fun applyFrameTransform(frame: BoneFrame) {
        val transform = frame.endTransform
        transform.add(frame.startTransform)
    }

    fun normalizeAnimationFrames(
        animationData: AnimationData,
        armatureData: ArmatureData,
        normalize: Boolean
    ) {
        if (!normalize) return

        val bones = armatureData.bones
        val slots = armatureData.slots
        for (i in bones.indices) {
            val bone = bones[i]
            val boneTimeline = animationData.findBoneTimeline(bone.name)
            val slotTimeline = animationData.findSlotTimeline(bone.name)
            if (boneTimeline == null && slotTimeline == null) {
                continue
            }
            // the result of this search is not used
            var hasSlot = false
            for (k in slots.indices) {
                val slot = slots[k]
                if (slot.parentName == bone.name) {
                    hasSlot = true
                    break
                }
            }
            // A bone that has a slot timeline but no bone timeline ends here with an
            // IllegalStateException.
            if (boneTimeline == null) {
                error("Required value was null.")
            }
            val boneFrames = boneTimeline.children
            val slotFrames = slotTimeline?.children
            var prevFrame: BoneFrame? = null
            for (j in boneFrames.indices) {
                // The cast throws ClassCastException if a timeline child is not a BoneFrame.
                val frame = boneFrames[j] as BoneFrame
                applyFrameTransform(frame)
                val transform = frame.endTransform
                transform.x = transform.x - bone.origin.x
                transform.y = transform.y - bone.origin.y
                transform.skewX = transform.skewX - bone.origin.skewX
                val skewX = transform.skewX
                transform.skewY = transform.skewY - bone.origin.skewY
                transform.scaleX = transform.scaleX / bone.origin.scaleX
                transform.scaleY = transform.scaleY / bone.origin.scaleY
                // From the second frame on, skew is stored as the previous frame's skew plus the
                // normalized step from it, which links consecutive frames; the first frame keeps
                // its origin-relative skew.
                if (prevFrame != null) {
                    transform.skewX = prevFrame.endTransform.skewX +
                        MathUtils.normalizeRadian(skewX - prevFrame.endTransform.skewX)
                    frame.endTransform.skewY = prevFrame.endTransform.skewY +
                        MathUtils.normalizeRadian(frame.endTransform.skewY - prevFrame.endTransform.skewY)
                }
                prevFrame = frame
            }
            if (slotTimeline != null && slotFrames != null) {
                slotTimeline.active = true
            }
            boneTimeline.active = true
        }
    }
}
