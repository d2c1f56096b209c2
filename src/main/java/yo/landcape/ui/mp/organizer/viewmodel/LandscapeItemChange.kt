package yo.landcape.ui.mp.organizer.viewmodel

/**
 * A change to the landscape at position in its category: updated in place, or removed.
 */
class LandscapeItemChange(
    @JvmField val position: Int,
    @JvmField val item: LandscapeItem,
    @JvmField val updated: Boolean = false,
    @JvmField val removed: Boolean = false
) {
    companion object {
        @JvmStatic
        fun ofChanged(position: Int, item: LandscapeItem) = LandscapeItemChange(position, item, updated = true)

        @JvmStatic
        fun ofRemoved(position: Int, item: LandscapeItem) = LandscapeItemChange(position, item, removed = true)
    }
}
