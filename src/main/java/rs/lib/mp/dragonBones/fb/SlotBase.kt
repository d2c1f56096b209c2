/*
 * Abstract view of a slot: its name, its parent string and an optional display.
 */
package rs.lib.mp.dragonBones.fb

import rs.lib.mp.fb.FbNativeHolder

abstract class SlotBase(native: Any) : FbNativeHolder(native) {

    abstract val name: String
    abstract val display: DisplayBase?
    abstract val parent: String
}
