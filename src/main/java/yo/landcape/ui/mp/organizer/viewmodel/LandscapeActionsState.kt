/*
 * Holds the visibility flag and an ordered list of actions; add appends, so the toolbar gets the
 * actions in the order they were added.
 */
package yo.landcape.ui.mp.organizer.viewmodel

/**
 * The toolbar actions offered for the selected landscape.
 */
class LandscapeActionsState(@JvmField val isVisible: Boolean) {
    @JvmField val actions = Actions()

    class Actions {
        private val items = ArrayList<LandscapeActionItem>()

        fun getItems(): List<LandscapeActionItem> = items

        fun add(item: LandscapeActionItem) {
            items.add(item)
        }
    }
}
