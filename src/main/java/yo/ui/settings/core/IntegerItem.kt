/*
 * Integer setting whose value notifications fire the item's events with the item itself.
 */
package yo.ui.settings.core

import rs.core.event.Observable

class IntegerItem(id: String) : SelectableItem(id) {
    val value = Observable<Int>(0)

    init {
        value.subscribe { events.fire(this) }
    }
}
