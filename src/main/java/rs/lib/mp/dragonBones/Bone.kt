/*
 * Ties a DragonSlot to an owning Armature and keeps both sides in sync. Setting slot makes the
 * slot point back to this bone and to the bone's current armature. setUserData moves the bone
 * between armatures and keeps Armature.bones matching. The display helpers delegate to the slot
 * and return null when there is none; those that take a String? throw on a null name because of
 * !!.
 */
package rs.lib.mp.dragonBones

import rs.lib.mp.dragonBones.animation.BoneTimelineState
import rs.lib.mp.fb.FbDob
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class Bone : ArmatureBase() {
    var slot: DragonSlot? = null
        set(value) {
            field = value
            value?.setParentArmature(this)
            // The slot receives the armature the bone has at this moment; ArmatureFactory attaches
            // bones before setting slots, so slots built there get the real armature instead of
            // null.
            field?.setUserData(armature)
        }
    var timeline: BoneTimelineState? = null
    var armature: Armature? = null
        private set
    private var visible2: Boolean = true

    val slotDisplay: Any?
        get() = this.slot?.getDisplay()

    override fun reset() {
        super.reset()
        this.slot?.reset()
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    override fun setUserData(armature: Armature?) {
        // Re-assigning the same armature does nothing; otherwise the bone leaves the old
        // armature's list, which is skipped while that armature is disposing, and joins the new
        // one.
        if (this.armature != armature) {
            this.armature?.removeBone(this)
            this.armature = armature
            this.armature?.addBone(this)
        }
    }

    override fun setVisible(value: Boolean) {
        // Only a real change of visible2 reaches the slot; isVisible still reports the base class
        // state.
        if (this.visible2 != value) {
            this.visible2 = value
            this.slot?.updateVisibility(value);
        }
    }

    fun getDisplay(name: String): DisplayObject {
        // Throws when the slot has no child with that name or there is no slot.
        return findDisplay(name) ?: error("Required value was null.")
    }

    fun createDisplayIn(container: DisplayObjectContainer?, s: String?): DisplayObject? {
        var container = container
        // A null container falls back to the slot's display; a non-null display that is not a
        // DisplayObjectContainer throws ClassCastException.
        if (container == null) container = slotDisplay as DisplayObjectContainer?
        return this.slot?.createChildIn(container, s!!)
    }

    fun findDisplay(name: String): DisplayObject? {
        return slot?.getChildByName(name)
    }

    fun createSlotDisplay(s: String?): DisplayObject? {
        return slot?.createAndAddChild(s!!)
    }

    fun createDisplay(s: String?, index: Int): DisplayObject? {
        return slot?.setChildColor(s!!, index)
    }

    fun createDisplayAt(container: DisplayObjectContainer?, s: String?, index: Int): DisplayObject? {
        return slot?.setChildColorIn(container, s!!, index)
    }

    fun setDisplayIndex(s: String?, displayIndex: Int) {
        slot?.setChildColorLight(s!!, displayIndex)
    }

    fun attachDisplay(container: DisplayObjectContainer?, s: String?, displayIndex: Int) {
        slot?.setChildColorLightIn(container, s!!, displayIndex)
    }

    fun findFbSprite(name: String): FbDob? {
        return this.slot?.findFbChild(name)
    }

    companion object {
        fun fromBoneData(boneData: rs.lib.mp.dragonBones.objects.BoneData): Bone {
            val bone = Bone()
            bone.setName(boneData.name)
            bone.setDirty(boneData.visible)
            bone.setChanged(boneData.inheritScale)
            bone.getLocalTransform().origin = boneData.origin
            return bone
        }
    }
}
