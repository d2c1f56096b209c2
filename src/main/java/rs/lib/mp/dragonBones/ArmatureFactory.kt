/*
 * Builds Armature instances from SkeletonData by armature name. For each build it copies the name
 * and animation list, creates one Bone per BoneData, and then creates a DragonSlot for each slot
 * data whose parent bone exists. Each slot's display is resolved either as a nested armature,
 * built recursively, or as a display object looked up in spriteTree under "<factory name>/<item
 * name>". skeletonData and spriteTree are lateinit and must be set before getArmature;
 * initialize(true) resets the skeleton data.
 */
package rs.lib.mp.dragonBones

import rs.core.event.EventDispatcher
import rs.core.severe
import rs.lib.mp.dragonBones.objects.ArmatureData
import rs.lib.mp.dragonBones.objects.SkeletonData
import rs.lib.mp.fb.FbDobIndex
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MatrixUtils
import rs.lib.mp.pixi.SpriteTree

open class ArmatureFactory : EventDispatcher() {
    lateinit var skeletonData: SkeletonData
    lateinit var spriteTree: SpriteTree
    var name: String? = null
    var reusable = false
    var useFlatBuffers = false
    private var initialized: Boolean = false

    private fun buildArmature(armatureData: ArmatureData): Armature {
        val armature = this.newArmature()
        armature.name = armatureData.name
        armature.display.name = armature.name
        armature.data = armatureData
        armature.animation.setAnimationDataList(armatureData.animationDataList)
        // Bones must be added before slots, because addSlots finds each slot's parent bone by
        // name.
        this.addBones(armature)
        this.addSlots(armature)
        // Runs one zero-length update through the animation player and the slot displays, then
        // dispatches queued events, all before the armature is returned.
        armature.advanceTime(0)
        return armature
    }

    private fun buildArmatureByName(armatureName: String?): Armature? {
        val armatureData = skeletonData.getArmatureData(armatureName)
        return if (armatureData != null) this.buildArmature(armatureData) else null
    }

    private fun addBones(armature: Armature) {
        val armatureData = armature.data ?: error("Required value was null.")
        for (boneData in armatureData.bones) {
            val bone = Bone.fromBoneData(boneData)
            armature.attachBone(bone)
        }
    }

    private fun addSlots(armature: Armature) {
        val armatureData = armature.data ?: error("Required value was null.")
        armatureData.prepare()
        val slots = armatureData.slots
        var i = 0
        val n = slots.size
        while (i < n) {
            val slotData = slots[i]
            val boneName = slotData.parentName
            // A slot whose parentName matches no bone is skipped entirely, and no DragonSlot is
            // created for it.
            var bone = armature.findBone(boneName)
            if (bone != null) {
                val slot: DragonSlot = newSlot()
                slot.applySlotData(slotData)
                // The slot is attached to its bone before its display is resolved, so a slot whose
                // display lookup fails below stays on the bone with no display.
                bone.slot = slot
                val displayData = slotData.displayData
                val itemName = displayData.name
                var dob: Any? = null
                if (displayData.type == "armature") {
                    // Nested armature data must exist under the display name or this throws; the
                    // child is fully built, including its own zero-length update.
                    val childArmatureData = skeletonData.getArmatureData(displayData.name) ?: error("Required value was null.")
                    dob = this.buildArmature(childArmatureData)

                } else {
                    // For example, factory name "tree" and item "leaf" give the key "tree/leaf".
                    val fullName = this.name + "/" + itemName
                    // The flat-buffer path needs both a built display object and its node; if
                    // either is missing the slot gets no display, and otherwise the node index is
                    // stored in the display's data and the slot receives the sprite tree.
                    if (this.useFlatBuffers) {
                        dob = spriteTree.buildDisplayObjectByKey(fullName)
                        if (dob == null) {
                            severe("dob is null, fullName=" + fullName)
                            i++
                            continue
                        }
                        val fbDob = spriteTree.findDobNode(fullName)
                        if (fbDob == null) {
                            severe("fbDob is null, fullName=" + fullName)
                            i++
                            continue
                        }
                        dob.data = FbDobIndex(fbDob)
                        slot.spriteTree = this.spriteTree
                    } else {
                        // A missing object is logged here and then again below before the slot's
                        // display is skipped.
                        dob = spriteTree.findDisplayObject(fullName)
                        if (dob == null) {
                            severe("dob is null, fullName=" + fullName)
                        }
                    }
                    if (dob == null) {
                        severe("dob not found, fullName=" + fullName + ", skipped")
                        i++
                        continue
                    }
                    run {
                        val displayObject = dob
                        // Each looked-up display starts with an identity custom transform and is
                        // named with the short item name rather than the full key.
                        displayObject.customTransform = MatrixUtils.identity3x3()
                        displayObject.name = itemName
                    }
                }
                slot.setDisplay(dob)
            }
            i++
        }
    }

    private fun newArmature(): Armature {
        return Armature(DisplayObjectContainer())
    }

    private fun newSlot(): DragonSlot {
        val slot = DragonSlot()
        slot.setScale(skeletonData.extraScale)
        slot.setUsePivot(reusable)
        return slot
    }

    fun getArmature(name: String?): Armature {
        return this.buildArmatureByName(name) ?: error("Required value was null.")
    }

    fun initialize(isFinal: Boolean) {
        initialized = true
        // Only a final initialization resets the shared skeleton data; ArmatureFactoryCache passes
        // false so the data survives for later factories.
        if (isFinal) {
            skeletonData.reset()
        }
    }
}
