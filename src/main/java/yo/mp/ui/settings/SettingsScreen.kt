/*
 * Base for settings screens. It keeps the top-level items and adds one shared listener to each
 * item passed to addItem, and every event from those items invokes onChange. Subclasses fill the
 * list in buildSettings. Lookup and refresh descend exactly one level into ItemGroup children.
 */
package yo.mp.ui.settings

import rs.core.event.ObjectEventListener
import rs.lib.mp.ui.UiViewModel
import yo.lib.mp.model.YoModel
import yo.ui.settings.core.Item
import yo.ui.settings.core.ItemGroup

abstract class SettingsScreen : UiViewModel() {
    /**
     * A single instance, so removeListener in clear matches the instance added in addItem.
     */
    private val changeListener = ValueListener()
    var onChange: (()->Unit)? = null

    abstract fun getTitle(): String?
    abstract fun buildSettings()

    val items: MutableList<Item> = ArrayList()

    override fun onDispose() {
        clear()
        onChange = null
    }

    private inner class ValueListener: ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            // Events are assumed to carry the Item that changed.
            onValueChanged(e as Item)
        }

        fun onValueChanged(value: Item) {
            onChange?.invoke()
        }

    }

    fun addItem(node: Item) {
        items += node
        node.events.addListener(changeListener)
    }

    /**
     * Groups empty their own children, and the shared listener is removed only from the top-level
     * items it was added to.
     */
    fun clear() {
        for (item in items) {
            if (item is ItemGroup) {
                item.clear()
            }
            item.events.removeListener(changeListener)
        }
        items.clear()
    }

    fun saveOptions() {
        YoModel.options.save()
    }

    fun getItemById(id: String): Item {
        return checkNotNull(findItemById(id))
    }

    /**
     * A group's children are checked before the group's own id, and nesting deeper than one level
     * is not searched.
     */
    fun findItemById(id: String): Item? {
        for (i in items) {
            if (i is ItemGroup) {
                val g = i
                for (j in g.items) {
                    if (j.id == id) {
                        return j
                    }
                }
            }
            if (i.id == id) {
                return i
            }
        }
        return null
    }

    fun refreshItems() {
        for (i in items) {
            if (i is ItemGroup) {
                val g = i
                // The group is activated before its children.
                g.activate()
                for (j in g.items) {
                    j.activate()
                }
            } else {
                i.activate()
            }
        }
    }

    companion object
}
