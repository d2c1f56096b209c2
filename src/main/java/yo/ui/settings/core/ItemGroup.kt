/*
 * Groups selectable items under an optional title; addItem hooks one shared listener to each child
 * so any child event makes the group fire with itself, and clear unhooks it before emptying.
 */
package yo.ui.settings.core

import rs.core.event.ObjectEventListener

class ItemGroup(id: String, title: String?) : Item(id) {
    // Re-fires any child item change as a change of the group
    private val itemListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            events.fire(this@ItemGroup)
        }
    }

    /**
     * Items added straight to this list get no listener, so their events do not reach the group.
     */
    val items: MutableList<SelectableItem> = ArrayList()
    val title: String?

    init {
        this.title = title
    }

    fun addItem(item: SelectableItem) {
        item.events.add(itemListener)
        items.add(item)
    }

    fun clear() {
        for (item in items) {
            item.events.remove(itemListener)
        }
        items.clear()
    }
}
