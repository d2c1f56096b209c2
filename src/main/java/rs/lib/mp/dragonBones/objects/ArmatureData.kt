package rs.lib.mp.dragonBones.objects

import rs.lib.mp.dragonBones.utils.AnimationFrameUtils

class ArmatureData(val name: String) {
    val bones = ArrayList<BoneData>()
    val slots = ArrayList<SlotData>()
    val animationDataList = ArrayList<AnimationData>()
    private var prepared = false

    /**
     * Once per data: the frames of every animation become offsets from their bone's setup pose,
     * which each bone timeline then holds as its own transform.
     */
    fun prepare() {
        if (prepared) return
        prepared = true
        for (animation in animationDataList) {
            AnimationFrameUtils.normalizeAnimationFrames(animation, this, true)
            for (bone in bones) {
                animation.getTimeline(bone.name)?.transform?.copyFrom(bone.origin)
            }
        }
    }
}
