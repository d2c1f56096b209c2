/*
 * Keeps a last-in-first-out history of screen items, with the list's last element as the top. push
 * skips an item equal to the current top, and pop removes the top and announces the new top, or
 * null, through onItemPopped. removeBottom drops the oldest entry. Items compare by type, and
 * LocationItem compares by locationId as well.
 */
package yo.activity

import java.util.LinkedList
import rs.core.android.assertNotNullValue
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.mpLog
import rs.core.util.ThreadGuard

class BackStack {
    @JvmField
    var onItemPopped: FunctionSignal<ItemPoppedEvent>
    private val items: MutableList<Item>
    init {
        onItemPopped = FunctionSignal()
        items = LinkedList()
    }

    fun clear() {
        ThreadGuard.check()
        mpLog("YoBackStack", "clear")
        items.clear()
    }

    val isEmpty: Boolean
        get() = items.isEmpty()
    fun peek(): Item? {
        return if (items.isEmpty()) null else items.get(items.size - 1)
    }

    /**
     * Returns false without firing when empty; otherwise listeners get the item now on top, which
     * is null once the last item is gone.
     */
    fun pop(): Boolean {
        ThreadGuard.check()
        mpLog("YoBackStack", "popItem: count=" + items.size)
        if (items.isEmpty()) {
            return false
        }
        items.removeAt(items.size - 1)
        var item = if (!items.isEmpty()) items.get(items.size - 1) else null
        var event = ItemPoppedEvent(item)
        onItemPopped.fire(event)
        return true
    }

    fun push(item: Item) {
        ThreadGuard.check()
        var sizeBefore = items.size
        mpLog("YoBackStack", "putItem: " + item)
        // Example: pushing LocationItem("gn:1") twice keeps one entry, while "gn:1" followed by
        // "gn:2" keeps both, because LocationItem equality also compares locationId.
        if (!items.isEmpty()) {
            if (items.get(items.size - 1) == item) {
                return
            }
        }
        items.add(item)
        mpLog("YoBackStack", "putItem: items before " + sizeBefore + ", " + items.size)
    }

    /**
     * Expects at least one item; removes the oldest entry without firing onItemPopped.
     */
    fun removeBottom() {
        mpLog("YoBackStack", "removeBottomItem")
        items.removeAt(0)
    }

    companion object {
    }

    class ItemPoppedEvent(item: Item?) : Event() {
        @JvmField
        var item: Item?

        init {
            this.item = item
        }
    }

    class LocationItem(locationId: String?) : Item("location") {
        @JvmField
        var locationId: String?

        init {
            this.locationId = locationId
            assertNotNullValue(locationId, "locationId can't be null")
        }

        /**
         * Equal only when the base type check passes and the locationId values match too.
         */
        override fun equals(o: Any?): Boolean {
            if (!super<Item>.equals(o)) {
                return false
            }
            if (o !is LocationItem) {
                return false
            }
            return o.locationId == locationId
        }

        override fun toString(): String {
            var result = super<Item>.toString()
            result += ", location=%s".format(locationId)
            return result
        }
    }

    abstract class Item(type: String) {
        private val type: String

        init {
            this.type = type
        }

        /**
         * Items of the same type are equal here, so a subclass without its own equals compares by
         * type alone.
         */
        override fun equals(o: Any?): Boolean {
            if (o == null) {
                return false
            }
            if (this === o) {
                return true
            }
            return type == (o as Item).type
        }

        override fun toString(): String {
            return type
        }
    }
}
