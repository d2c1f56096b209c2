/*
 * Abstract view of a display record: its name, its type string and an optional transform.
 */
package rs.lib.mp.dragonBones.fb

import rs.lib.mp.fb.FbNativeHolder

abstract class DisplayBase(native: Any) : FbNativeHolder(native) {

    abstract val transform: TransformBase?
    abstract val name: String
    abstract val type: String
}
