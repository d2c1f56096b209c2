package yo.landcape.ui.mp.organizer.viewmodel

/**
 * A landscape row to redraw (updated) or drop (removed).
 */
class ItemStateEvent(@JvmField val position: Int, @JvmField val item: LandscapeItem) {
    @JvmField var isUpdated = false
    @JvmField var isRemoved = false

    fun getCategoryId(): String = item.categoryId
}
