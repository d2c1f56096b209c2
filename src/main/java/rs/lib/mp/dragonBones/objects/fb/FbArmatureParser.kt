/*
 * Builds a SkeletonData from a flat skeleton record, one ArmatureData per armature with its bones,
 * skin slots and animations in file order. Null entries at any level are skipped, and the other
 * indices still run. Animation lengths become milliseconds through the file's frame rate, while
 * each frame keeps its start position counted in frames. Every transform passes through
 * transformOf.
 */
package rs.lib.mp.dragonBones.objects.fb

import rs.lib.mp.dragonBones.fb.ArmatureDataBase
import rs.lib.mp.dragonBones.fb.TransformBase
import rs.lib.mp.dragonBones.objects.AnimationData
import rs.lib.mp.dragonBones.objects.ArmatureData
import rs.lib.mp.dragonBones.objects.BoneData
import rs.lib.mp.dragonBones.objects.BoneFrame
import rs.lib.mp.dragonBones.objects.BoneTimeline
import rs.lib.mp.dragonBones.objects.DisplayData
import rs.lib.mp.dragonBones.objects.SkeletonData
import rs.lib.mp.dragonBones.objects.SlotData
import rs.lib.mp.dragonBones.objects.TransformData
import rs.lib.mp.math.Point2

/**
 * Reads a skeleton file into the armature model. Durations in the file count frames; skews are
 * degrees.
 */
object FbArmatureParser {

    fun parse(root: ArmatureDataBase): SkeletonData {
        val data = SkeletonData(root.name, root.frameRate)
        for (i in 0 until root.armatureLength) {
            val fbArmature = root.getArmature(i) ?: continue
            val armature = ArmatureData(fbArmature.name)
            for (j in 0 until fbArmature.boneLength) {
                val fbBone = fbArmature.getBone(j) ?: continue
                val bone = BoneData()
                bone.name = fbBone.name
                bone.setParentName(fbBone.parent)
                bone.setLength(fbBone.length.toFloat())
                bone.inheritScale = fbBone.inheritScale
                // Without a transform in the file, the bone's origin is not set here.
                fbBone.transform?.let { bone.origin = transformOf(it) }
                armature.bones.add(bone)
            }
            val skin = fbArmature.skin
            if (skin != null) {
                for (j in 0 until skin.slotLength) {
                    val fbSlot = skin.getSlot(j) ?: continue
                    // A slot with no display is left out of the armature entirely.
                    val fbDisplay = fbSlot.display ?: continue
                    val t = fbDisplay.transform
                    // The pivot is null when the display has no transform; an unreadable
                    // coordinate becomes 0.
                    val pivot = t?.let { Point2(it.px.toFloatOrNull() ?: 0f, it.py.toFloatOrNull() ?: 0f) }
                    val display = DisplayData(fbDisplay.name, fbDisplay.type, t?.let { transformOf(it) }, pivot)
                    armature.slots.add(SlotData(fbSlot.name, fbSlot.parent, display))
                }
            }
            for (j in 0 until fbArmature.animationLength) {
                val fbAnimation = fbArmature.getAnimation(j) ?: continue
                // For example, 48 frames at 24 frames per second give 2000 ms.
                val ms = (fbAnimation.duration * 1000 / root.frameRate).toLong()
                // The animation counts as looping only when the file's loop value is 0.
                val animation = AnimationData(fbAnimation.name, ms, fbAnimation.loop == 0)
                for (k in 0 until fbAnimation.timelineLength) {
                    val fbTimeline = fbAnimation.getTimeline(k) ?: continue
                    val timeline = BoneTimeline()
                    timeline.name = fbTimeline.name
                    // Unlike the animation's duration, capacity stays in frames.
                    timeline.capacity = fbAnimation.duration.toInt()
                    timeline.setScale(fbTimeline.scale)
                    timeline.point.x = fbTimeline.px
                    timeline.point.y = fbTimeline.py
                    // Each frame starts where the earlier ones end: durations 5, 10 and 3 give
                    // positions 0, 5 and 15.
                    var position = 0
                    for (f in 0 until fbTimeline.frameLength) {
                        val fbFrame = fbTimeline.getFrame(f) ?: continue
                        val frame = BoneFrame()
                        // An unreadable duration becomes 0, so that frame starts at the same
                        // position as the next one.
                        frame.duration = fbFrame.duration.toFloatOrNull() ?: 0f
                        frame.position = position
                        // The fraction is dropped, so a 2.5-frame duration moves the next start by
                        // 2.
                        position += frame.duration.toInt()
                        frame.setVisible(!fbFrame.hide)
                        fbFrame.transform?.let { frame.endTransform = transformOf(it) }
                        frame.endPoint.x = fbFrame.scXOffset
                        frame.endPoint.y = fbFrame.scYOffset
                        timeline.addChild(frame)
                    }
                    animation.timelines.add(timeline)
                }
                armature.animationDataList.add(animation)
            }
            data.armatureDataList.add(armature)
        }
        return data
    }

    /**
     * Offsets and scales are copied as they are; skews go from degrees to radians, so 90 becomes
     * about 1.5708. The origin is not set.
     */
    private fun transformOf(t: TransformBase): TransformData {
        val result = TransformData()
        result.x = t.x
        result.y = t.y
        result.skewX = Math.toRadians(t.skX.toDouble()).toFloat()
        result.skewY = Math.toRadians(t.skY.toDouble()).toFloat()
        result.scaleX = t.scX
        result.scaleY = t.scY
        return result
    }
}
