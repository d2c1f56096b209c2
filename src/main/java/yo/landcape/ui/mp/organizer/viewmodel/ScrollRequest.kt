package yo.landcape.ui.mp.organizer.viewmodel

/**
 * Asks the organizer to bring a landscape of a category into view.
 */
class ScrollRequest(@JvmField val categoryId: String, @JvmField val itemIndex: Int) {
    @JvmField var scrollToCategory = true
    @JvmField var centered = false
    @JvmField var immediate = false

    override fun toString(): String = "ScrollRequest(category=$categoryId, item=$itemIndex)"
}
