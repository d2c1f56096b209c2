package rs.lib.mp.dragonBones.objects

/** One animation of an armature: [duration] in ms, a timeline a bone. */
class AnimationData(val name: String, val duration: Long, val isLooping: Boolean) {
    val timelines = ArrayList<BoneTimeline>()
    val slotTimelines = ArrayList<TimelineData>()

    fun getTimeline(boneName: String?): BoneTimeline? = timelines.firstOrNull { it.name == boneName }

    fun findBoneTimeline(boneName: String?): BoneTimeline? = getTimeline(boneName)

    fun findSlotTimeline(slotName: String?): TimelineData? = slotTimelines.firstOrNull { it.label == slotName }
}
