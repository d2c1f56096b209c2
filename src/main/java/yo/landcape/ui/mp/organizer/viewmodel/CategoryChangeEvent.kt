package yo.landcape.ui.mp.organizer.viewmodel

/**
 * A category whose items changed, or that was removed. A silent change updates no view.
 */
class CategoryChangeEvent(@JvmField val categoryId: String) {
    @JvmField var changed = false
    @JvmField var removed = false
    @JvmField var silent = false
    @JvmField var selected = false
}
