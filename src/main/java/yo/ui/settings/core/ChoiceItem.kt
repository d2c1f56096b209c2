/*
 * Choice setting with options kept in insertion order; each notification from the observable
 * selection fires the item's events with the item itself.
 */
package yo.ui.settings.core

import rs.core.event.Observable

class ChoiceItem(id: String, title: String) : SelectableItem(id) {
    val options: MutableMap<String, String> = LinkedHashMap()
    val title: String
    val selection = Observable<String?>(null)

    init {
        this.title = title
        selection.subscribe { events.fire(this) }
    }
}
