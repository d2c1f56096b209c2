/*
 * Holds an armature's bones, slots, animation player and a queue of pending events. advanceTime
 * advances the AnimationPlayer first, then each slot's animation display, then dispatches and
 * clears the queued events. A dispose request that arrives during advanceTime is deferred: it only
 * sets disposing, and advanceTime runs the real teardown once it finishes. While disposing is set,
 * removeBone and removeSlot do nothing, so the lists change only when dispose clears them.
 */
package rs.lib.mp.dragonBones

import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.lib.mp.dragonBones.animation.AnimationPlayer
import rs.lib.mp.dragonBones.objects.ArmatureData
import rs.lib.mp.pixi.DisplayObjectContainer

class Armature(val display: DisplayObjectContainer) : EventDispatcher() {

    var name: String? = null
    private var userData: Any? = null
    var events = arrayListOf<Event>()
    private val slots = mutableListOf<DragonSlot>()
    val bones = arrayListOf<Bone>()
    val animation = AnimationPlayer(this)
    var data: ArmatureData? = null
    private var disposing: Boolean = false
    private var advancing: Boolean = false

    /**
     * Goes through Bone.setUserData, which detaches the bone from any earlier armature and then
     * registers it here via addBone.
     */
    fun attachBone(bone: Bone) {
        bone.setUserData(this)
    }

    /**
     * Adding the same bone twice keeps a single entry; addSlot below follows the same rule.
     */
    fun addBone(bone: Bone) {
        if (bones.indexOf(bone) == -1) {
            bones.add(bone)
        }
    }

    fun addSlot(slot: DragonSlot) {
        if (slots.indexOf(slot) == -1) {
            slots.add(slot)
        }
    }


    fun advanceTime(ms: Long) {
        advancing = true
        animation.advanceTime(ms)
        // Slots are advanced from last to first.
        for (i in slots.size - 1 downTo 0) {
            val slot = slots[i]
            val animationDisplay = slot.getAnimationDisplay()
            animationDisplay?.advanceTime(ms)
        }
        // Events are dispatched only after the animation and all slot displays have advanced, then
        // the queue is emptied.
        if (events.size != 0) {
            for (i in 0 until events.size) {
                val event = events[i]
                this.dispatch(event)
            }
            events.clear()
        }

        this.advancing = false
        // Completes a dispose() that was requested while this update was running.
        if (disposing) this.dispose()
    }

    fun dispose() {
        disposing = true
        // When called during advanceTime, for example from a listener of a dispatched event, only
        // the flag is set and advanceTime finishes the teardown.
        if (advancing) return

        this.userData = null
        animation.reset()
        for (i in 0 until slots.size) {
            slots[i].reset()
        }
        for (i in 0 until bones.size) {
            bones[i].reset()
        }
        slots.clear()
        bones.clear()
        events.clear()
        data = null
    }

    fun getBone(name: String?): Bone {
        return findBone(name) ?: error("Required value was null.")
    }

    /**
     * Returns the first bone whose name equals the argument; a null name matches a bone whose name
     * is null.
     */
    fun findBone(name: String?): Bone? {
        for (i in 0 until bones.size) {
            val bone = bones[i]
            if (bone.name == name) return bone
        }
        return null
    }

    fun removeBone(bone: Bone) {
        if (disposing) return
        bones.remove(bone)
    }

    fun removeSlot(slot: DragonSlot) {
        if (disposing) return
        slots.remove(slot)
    }

}
