/*
 * Abstract top-level view of armature data: its name, frame rate, and armatures by index, counted
 * by armatureLength.
 */
package rs.lib.mp.dragonBones.fb

import rs.lib.mp.fb.FbNativeHolder

abstract class ArmatureDataBase(native: Any) : FbNativeHolder(native) {
    abstract fun getArmature(index: Int): ArmatureBase?
    abstract val name: String
    abstract val frameRate: Int
    abstract val armatureLength: Int
}
