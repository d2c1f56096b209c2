/*
 * Implements SlotBase over an FbSlot, forwarding name and parent.
 */
package rs.lib.mp.dragonBones.fb

import dragonBones.objects.fb.FbSlot

internal class FbSlotAdapter(private val nativeSlot: FbSlot) : SlotBase(nativeSlot) {
    override val name: String
        get() = nativeSlot.name
    override val parent: String
        get() = nativeSlot.parent

    /**
     * The display is wrapped in a new FbDisplayAdapter on each read; null passes through.
     */
    override val display: DisplayBase?
        get() {
            val display = nativeSlot.display
            return display?.let { FbDisplayAdapter(it) }
        }
}
