/*
 * Implements DisplayBase over an FbDisplay, forwarding name and type.
 */
package rs.lib.mp.dragonBones.fb

import dragonBones.objects.fb.FbDisplay

internal class FbDisplayAdapter(private val nativeDisplay: FbDisplay) : DisplayBase(nativeDisplay) {
    override val name: String
        get() = nativeDisplay.name
    override val type: String
        get() = nativeDisplay.type

    /**
     * Each read makes a new FbTransformAdapter, or null.
     */
    override val transform: TransformBase?
        get() {
            val transform = nativeDisplay.transform
            return transform?.let { FbTransformAdapter(it) }
        }
}
