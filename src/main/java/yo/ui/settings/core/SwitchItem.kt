/*
 * Titled on/off setting; each checked notification fires the item's events with the item itself.
 */
package yo.ui.settings.core

import rs.core.event.Observable

class SwitchItem(id: String, title: String) : TitledItem(id, title) {
    val checked = Observable<Boolean>(false)

    init {
        checked.subscribe { events.fire(this) }
    }
}
