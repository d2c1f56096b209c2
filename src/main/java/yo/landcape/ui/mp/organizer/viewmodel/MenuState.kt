package yo.landcape.ui.mp.organizer.viewmodel

/**
 * The options menu of one landscape (the card's toolbar): one item per action whose menu flag is
 * set, titled by ActionModeState.getActionTitle. Surprises (2) and share (16) have handlers of
 * their own in the card and stand on the toolbar; the other actions go to the overflow.
 */
class MenuState {
    @JvmField val items = Items()

    class Items {
        private val list = ArrayList<Item>()

        fun get(): List<Item> = list

        fun add(item: Item) {
            list.add(item)
        }
    }

    class Item(@JvmField val id: Int, @JvmField val title: String, @JvmField val isShownAsAction: Boolean)

    companion object {
        /** The action ids in menu order. */
        private val ORDER = intArrayOf(2, 16, 1, 256, 65536, 1048576, 268435456, 16777216, 4096)

        @JvmStatic
        fun fromFlags(state: ActionModeState): MenuState {
            val menuState = MenuState()
            for (id in ORDER) {
                if (state.menu.has(id)) {
                    menuState.items.add(Item(id, ActionModeState.getActionTitle(id), id == 2 || id == 16))
                }
            }
            return menuState
        }
    }
}
