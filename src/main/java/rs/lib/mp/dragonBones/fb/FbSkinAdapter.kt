/*
 * Implements SkinBase over an FbSkin, forwarding name and slot count.
 */
package rs.lib.mp.dragonBones.fb

import dragonBones.objects.fb.FbSkin

internal class FbSkinAdapter(private val nativeSkin: FbSkin) : SkinBase(nativeSkin) {

    /**
     * Each call wraps the native slot in a new FbSlotAdapter, or returns null.
     */
    override fun getSlot(index: Int): SlotBase? {
        val slot = nativeSkin.slot(index)
        return slot?.let { FbSlotAdapter(it) }
    }

    override val name: String
        get() = nativeSkin.name
    override val slotLength: Int
        get() = nativeSkin.slotLength
}
