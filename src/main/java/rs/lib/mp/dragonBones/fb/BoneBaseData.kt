/*
 * Abstract view of one bone record: its name, its parent as a string, its length, two inherit
 * flags and an optional transform.
 */
package rs.lib.mp.dragonBones.fb

import rs.lib.mp.fb.FbNativeHolder

abstract class BoneBaseData(native: Any) : FbNativeHolder(native) {

    abstract val length: Int
    abstract val inheritRotation: Boolean
    abstract val name: String
    abstract val parent: String
    abstract val inheritScale: Boolean
    abstract val transform: TransformBase?
}
