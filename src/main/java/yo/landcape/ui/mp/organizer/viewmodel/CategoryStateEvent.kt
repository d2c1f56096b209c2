package yo.landcape.ui.mp.organizer.viewmodel

/**
 * A category row to redraw (updated), drop (removed) or re-point at its fresh items.
 */
class CategoryStateEvent(@JvmField val categoryId: String) {
    @JvmField var isUpdated = false
    @JvmField var isRemoved = false
    @JvmField var selectedIndex = -1
}
