/*
 * Implements ArmatureDataBase over an FbArmature, forwarding name, frame rate and count.
 */
package rs.lib.mp.dragonBones.fb

import dragonBones.objects.fb.FbArmature

internal class FbArmatureDataAdapter(private val nativeArmature: FbArmature) : ArmatureDataBase(nativeArmature) {
    /**
     * Wraps the native armature at index in a new FbArmatureAdapter, or returns null if the native
     * call gives null.
     */
    override fun getArmature(index: Int): ArmatureBase? {
        val item = nativeArmature.armature(index)
        return item?.let { FbArmatureAdapter(it) }
    }

    override val name: String
        get() = nativeArmature.name
    override val frameRate: Int
        get() = nativeArmature.frameRate
    override val armatureLength: Int
        get() = nativeArmature.armatureLength
}
