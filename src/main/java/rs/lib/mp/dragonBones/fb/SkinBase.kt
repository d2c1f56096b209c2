/*
 * Abstract view of a skin: its name and its slots by index, counted by slotLength.
 */
package rs.lib.mp.dragonBones.fb

import rs.lib.mp.fb.FbNativeHolder

abstract class SkinBase(native: Any) : FbNativeHolder(native) {

    abstract fun getSlot(index: Int): SlotBase?
    abstract val slotLength: Int
    abstract val name: String
}
